/*
 * Runs as a scheduled Quartz job that first resets the used log and flow quotas, then works out
 * how many whole days remain before the license expiry time held in LicenseUtil. On fixed reminder
 * days it sends an expiring-soon email and SMS to the default user. Once the expiry time has
 * passed, it sends the expired notice instead and calls Bootstrap.undeployLicensedVerticle.
 * execute makes the scheduling decisions, and send builds both messages from the user record, the
 * templates and the license edition. The job keeps no state of its own between runs; the expiry
 * time, edition and quotas all live in LicenseUtil.
 */
package com.ixnemex.job;

import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.LicenseUtil;
import com.ixnemex.util.Logger;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.text.StringSubstitutor;
import org.joda.time.Duration;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz runs this class through the Job interface. It has no instance fields, so every run reads
 * only the static constants and the shared LicenseUtil values, and nothing carries over from one
 * run to the next.
 */
public class LicenseJob implements Job {
    /**
     * In Quartz cron syntax the fields are second, minute, hour, day-of-month, month, day-of-week
     * and year, so this fires at 00:00:00 every day. The "?" is required because Quartz does not
     * allow both day fields to be set at once.
     */
    public static final String LICENSE_JOB_CRON_EXPRESSION = "0 0 0 ? * * *";
    private static final Logger LOGGER = new Logger(LicenseJob.class, "job", "License Job");
    /**
     * Formatted with the edition name only. Unlike the expiring subject it has no %d, so the day
     * count passed to send is not used in this case.
     */
    private static final String EXPIRED_EMAIL_SUBJECT = "Attention – Your Nexora AIOps %s's license has expired";
    /**
     * %s takes the edition name and %d the remaining whole days, so an edition name with 7 becomes
     * "...license is expiring in 7 days". The argument order in send must match this order.
     */
    private static final String EXPIRING_EMAIL_SUBJECT = "Attention – Your Nexora AIOps %s's license is expiring in %d days";
    /**
     * Filled by StringSubstitutor in send, which uses only the ${user} and ${license.edition}
     * placeholders. Its images are referenced by cid names, which must match the names of the
     * inline attachments that send adds to the email, or the images will not display.
     */
    private static final String EXPIRED_EMAIL_HTML_TEMPLATE = "<!doctype html><html><head><meta charset=\"utf-8\"><title>License Expire</title></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\"border-collapse:collapse;font-family:Arial,Helvetica,sans-serif;background:#f3f6f8\"><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"40\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" width=\"650\" valign=\"top\" align=\"center\"><a href=\"https://www.nexora.example/\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px;height:25px\" src=\"cid:logo.png\" alt=\"nexora\"></a></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" valign=\"top\" align=\"center\"><table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\"padding:0 24px;border-top:4px solid #f04e3e;background:#fff\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><img width=\"36\" height=\"36\" style=\"width:36px;height:36px\" src=\"cid:expired.png\" alt=\"expired\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"10\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><h1 style=\"font-size:16px;color:#364658;font-family:Arial,Helvetica,sans-serif;margin:0;padding:0 0 5px\">License Expired</h1><p style=\"margin:0;padding:3px 0 0 0;font-size:12px;color:#9ba3ab\">License Type:<strong style=\"color:#364658\">Subscription</strong></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">Hi ${user},</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">We regret to inform you that your subscription for <strong>${license.edition}</strong>  has expired. This means that you are no longer able to access the industry-leading AIOps capabilities.</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">We understand that the consequences of not having a valid license could be critical for your organization. That's why we strongly encourage you to renew your license as soon as possible to ensure uninterrupted monitoring of your infrastructure and continued access to our advanced AIOps capabilities.</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">Renewing your license is quick and easy. Simply click on the following link to renew your license:<br><a style=\"color:#009ddc;background:#89c540;color:#fff;padding:2px 8px;display:inline-block;text-decoration:none;margin:5px 0 0 0;border-radius:2px;text-transform:uppercase\" href=\"#\">Active Now</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">If you have any questions or need assistance renewing your license, please do not hesitate to contact us at<a style=\"color:#009ddc\" href=\"mailto:support@nexora.example\">support@nexora.example</a>.</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">Thank you for being a valued customer of Nexora!</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">Best regards,<br>The Nexora team</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><p style=\"color:#364658;font-size:10px;line-height:14px;text-align:center;margin:0;padding:0 0 5px\"><strong>Disclaimer:</strong>This is an automated message generated by Nexora.Please do not reply to this email.<br>For any queries, reach out to your System Admin</p></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr></tbody></table></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr align=\"center\" ; style=\"margin:0;padding:0;text-align:center\"><td style=\"margin:0;padding:0\"><p style=\"font-size:10px;margin:0;padding:0;color:#7b8fa5\">For more details, visit<a style=\"color:#009ddc;text-decoration:none\" href=\"https://www.nexora.example/\" target=\"_blank\">www.nexora.example</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr><td><a href=\"https://www.facebook.com/nexora\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"></a></td><td><a href=\"https://twitter.com/NexoraSystems\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"></a></td><td><a href=\"https://www.linkedin.com/company/nexora/\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"></a></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr></table></body></html>";
    /**
     * Uses ${user}, ${license.edition}, ${expiry.date} and ${remaining.days}, which appears in
     * both the heading and the body. The expiring.png icon it references is attached by send
     * together with the expired icon and the shared icons.
     */
    private static final String EXPIRING_EMAIL_HTML_TEMPLATE = "<!doctype html><html><head><meta charset=\"utf-8\"><title>License Expire Soon</title></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\"border-collapse:collapse;font-family:Arial,Helvetica,sans-serif;background:#f3f6f8\"><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"40\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" width=\"650\" valign=\"top\" align=\"center\"><a href=\"https://www.nexora.example/\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px;height:25px\" src=\"cid:logo.png\" alt=\"nexora\"></a></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" valign=\"top\" align=\"center\"><table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\"padding:0 24px;border-top:4px solid #f5bc18;background:#fff\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><img width=\"36\" height=\"36\" style=\"width:36px;height:36px\" src=\"cid:expiring.png\" alt=\"expiring\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"10\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><h1 style=\"font-size:16px;color:#364658;font-family:Arial,Helvetica,sans-serif;margin:0;padding:0 0 5px\">Expires in ${remaining.days} days</h1><p style=\"margin:0;padding:3px 0 0 0;font-size:12px;color:#9ba3ab\">License Type:<strong style=\"color:#364658\">Subscription</strong></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">Hi ${user},</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">We want to remind you that your license for <strong>${license.edition}</strong> is expiring in <strong>${remaining.days}</strong> day(s) on <strong>${expiry.date}</strong>.</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">Renewing your license is quick and easy. You can renew your license by clicking on the following link:<br><a style=\"color:#009ddc;background:#89c540;color:#fff;padding:2px 8px;display:inline-block;text-decoration:none;margin:5px 0 0 0;border-radius:2px;text-transform:uppercase\" href=\"#\">Active Now</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">Renew your license to ensure uninterrupted monitoring of your infrastructure and continue benefiting from our industry-leading AIOps capabilities.</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">If you have any questions or need assistance renewing your license, please contact us at<a style=\"color:#009ddc\" href=\"mailto:support@nexora.example\">support@nexora.example</a>.</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">Thank you for being a valued customer of Nexora!</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"12\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><p style=\"font-size:#364658;font-size:11px;line-height:16px;padding:0;margin:0\">Best regards,<br>The Nexora team</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><p style=\"color:#364658;font-size:10px;line-height:14px;text-align:center;margin:0;padding:0 0 5px\"><strong>Disclaimer:</strong>This is an automated message generated by Nexora.Please do not reply to this email.<br>For any queries, reach out to your System Admin</p></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr></tbody></table></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr align=\"center\" ; style=\"margin:0;padding:0;text-align:center\"><td style=\"margin:0;padding:0\"><p style=\"font-size:10px;margin:0;padding:0;color:#7b8fa5\">For more details, visit<a style=\"color:#009ddc;text-decoration:none\" href=\"https://www.nexora.example/\" target=\"_blank\">www.nexora.example</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr><td><a href=\"https://www.facebook.com/nexora\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"></a></td><td><a href=\"https://twitter.com/NexoraSystems\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"></a></td><td><a href=\"https://www.linkedin.com/company/nexora/\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"></a></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr></table></body></html>";

    /**
     * Java strips the common indentation from this text block, and each \s keeps a trailing space
     * that would otherwise be removed. %s takes the user's first name and %d the remaining days,
     * in that order.
     */
    private static final String EXPIRING_SMS_SUBJECT = """
            Hi %s,\s

            Your Nexora license expires in %d days. For queries, please contact us at support@nexora.example.\s

            Thank you,""";
    /**
     * Takes only the first name. The closing delimiter sits on the last content line, so the text
     * ends at "Thank you," with no trailing newline.
     */
    private static final String EXPIRED_SMS_SUBJECT = """
            Hi %s,\s

            Your Nexora license has expired. To renew, contact us at support@nexora.example. We're happy to assist you with any questions.\s

            Thank you,""";


    /**
     * Each daily run resets the quotas, computes the whole days left, and chooses among three
     * outcomes: a reminder, an expired notice followed by undeploying, or nothing further. After
     * expiry, every later run takes the expired branch again, so the expired notice and the
     * undeploy call repeat on each run.
     */
    @Override
    public void execute(final JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // Every exception is caught and logged, so no JobExecutionException ever reaches Quartz,
        // and each run looks completed to the scheduler even when a reset, notice or undeploy step
        // failed.
        try {
            LOGGER.info("executing license job...");

            LOGGER.info("resetting used quota...");

            // The quotas are reset before the expiry is checked. If this or the next reset throws,
            // control jumps to the catch and that run sends no notice and makes no undeploy call.
            LicenseUtil.resetUsedLogQuota();

            // Runs only if the log quota reset returned normally.
            LicenseUtil.resetUsedFlowQuota();

            LOGGER.info("Used quota reset successfully...");

            // Joda's toStandardDays divides by the length of a day and drops the fraction toward
            // zero. A gap of 30 days and 20 hours gives 30, and a gap of 6 hours gives 0, so the
            // "0" reminder covers the last day before expiry.
            var remainingDays = Duration.millis(LicenseUtil.LICENSE_EXPIRY_DATE.get() - DateTimeUtil.currentMilliSeconds()).toStandardDays().getDays();

            if (LicenseUtil.LICENSE_EXPIRY_DATE.get() - DateTimeUtil.currentMilliSeconds() < 0) {
                remainingDays = -1;
            }

            LOGGER.info("remaining days: " + remainingDays + "license_expire: " + LicenseUtil.LICENSE_EXPIRY_DATE.get() + "current: " + DateTimeUtil.currentMilliSeconds());

            // Reminders go out only when the day count is exactly one of these six values. For
            // example, a count of 20 or 2 sends nothing, and that run only resets the quotas and
            // logs.
            if (remainingDays == 30 || remainingDays == 15 || remainingDays == 7 || remainingDays == 3 || remainingDays == 1 || remainingDays == 0) {
                // false selects the expiring subject, HTML template and SMS text, and
                // remainingDays fills their day placeholders.
                send(false, remainingDays);

                LOGGER.warn("License Expires in " + remainingDays + " Days...!!!");

            } else if (remainingDays < 0) {
                // The 0 is only a placeholder argument. The expired subject and SMS take no day
                // count, and the expired template has no ${remaining.days}.
                send(true, 0);

                LOGGER.fatal("License Expired...!!!");

                // The undeploy call returns an asynchronous result, and execute does not wait for
                // it. The outcome is logged later from the callback, so a failed undeploy is not
                // caught by the surrounding try.
                Bootstrap.undeployLicensedVerticle().onComplete(result -> {
                    if (result.succeeded()) {
                        LOGGER.warn("Monitoring has been suspended");
                    } else {
                        LOGGER.error(result.cause());
                    }
                });
            }

            // Logged as soon as the undeploy has been started, so this line can appear before the
            // "Monitoring has been suspended" message or the undeploy error.
            LOGGER.info("license job executed successfully...");

        } catch (final Exception exception) {
            LOGGER.error(exception);
        }
    }

    /**
     * Builds both messages for the same user: it formats the expiry date in that user's preferred
     * pattern, sends one HTML email, then one SMS. The expired flag picks the subject, template
     * and SMS text in each place. remainingDays is inserted only into the expiring variants.
     */
    private void send(final boolean expired, final int remainingDays) {
        // Only the user stored under DEFAULT_ID is notified. If getItem returns null, the next
        // statement throws, execute's catch logs it, and neither the email nor the SMS is sent.
        final var user = UserConfigStore.getStore().getItem(GlobalConstants.DEFAULT_ID);

        // Turns the stored preference into a SimpleDateFormat pattern. "ddd" becomes the short day
        // name EEE, "DD" becomes day of month dd, and "A" becomes the AM/PM marker a. For example,
        // "ddd DD MMM hh:mm A" becomes "EEE dd MMM hh:mm a". The date is formatted in the JVM's
        // default time zone and locale.
        final var expiryDate = new SimpleDateFormat(user.getJsonObject("user.preferences").getString("user.preference.date.time.format").
                replaceAll("ddd", "EEE").replaceAll("DD", "dd").replaceAll("A", "a")).format(new Date(LicenseUtil.LICENSE_EXPIRY_DATE.get()));

        // Both status icons are attached inline whatever the flag, alongside the shared icons, so
        // the cid references in either template resolve. StringSubstitutor replaces each ${key}
        // with the value from the map. Any placeholder not in the map is left as written. The
        // finished HTML is passed as UTF-8 bytes, and the only recipient is the user's email
        // address.
        Notification.sendEmail(new JsonObject().put("email.notification.attachment.disposition.type", "inline")
                .put("email.notification.attachment.type", "image/png")
                .put("email.notification.attachments", new JsonArray().add("expiring.png").add("expired.png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS))
                .put("email.notification.subject", expired ? String.format(EXPIRED_EMAIL_SUBJECT, LicenseUtil.LICENSE_EDITION.get().getName()) : String.format(EXPIRING_EMAIL_SUBJECT, LicenseUtil.LICENSE_EDITION.get().getName(), remainingDays))
                .put("email.notification.recipients", new JsonArray().add(user.getString("user.email")))
                .put("email.notification.content", new StringSubstitutor(new JsonObject().put("user", user.getString("user.first.name")).put("license.edition", LicenseUtil.LICENSE_EDITION.get().getName()).put("remaining.days", remainingDays).put("expiry.date", expiryDate).getMap()).replace(expired ? EXPIRED_EMAIL_HTML_TEMPLATE : EXPIRING_EMAIL_HTML_TEMPLATE).getBytes(StandardCharsets.UTF_8)));

        // Runs after sendEmail returns, so if the email step throws, no SMS is sent for this run.
        // The mobile number is read as a Long and sent as the only recipient. The text uses the
        // same expired flag and day count as the email.
        Notification.sendSMS(expired ? String.format(EXPIRED_SMS_SUBJECT, user.getString("user.first.name")) : String.format(EXPIRING_SMS_SUBJECT, user.getString("user.first.name"), remainingDays), new JsonArray().add(user.getLong("user.mobile")));
    }
}
