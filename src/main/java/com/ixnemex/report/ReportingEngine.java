/*
 * Generates PDF or XLSX reports by running an external report-engine process, then delivers the
 * result according to the event that requested it. A request arrives on the configured event
 * address or on "report.export", is matched to a stored report configuration by id, and obtains an
 * auth token for the report's user before the engine is launched on a worker thread. The engine's
 * standard output carries progress updates that are copied into the report cache store, and when
 * the engine exits with status 0 and the file exists, the file goes out as a UI notification or as
 * an e-mail. Every request is tracked in a map of start times so that a periodic sweep can discard
 * cache entries for reports that never finish.
 */
package com.ixnemex.report;

import com.ixnemex.GlobalConstants;
import com.ixnemex.eventbus.EventBusConstants;
import com.ixnemex.notification.Notification;
import com.ixnemex.store.ReportCacheStore;
import com.ixnemex.store.ReportConfigStore;
import com.ixnemex.store.UserConfigStore;
import com.ixnemex.util.CommonUtil;
import com.ixnemex.util.DateTimeUtil;
import com.ixnemex.util.Logger;
import com.ixnemex.util.MotadataConfigUtil;
import com.ixnemex.util.PortUtil;
import com.ixnemex.util.WorkerUtil;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.text.StringSubstitutor;

public class ReportingEngine extends AbstractVerticle
{
	private static final Logger LOGGER = new Logger(ReportingEngine.class, "reporting", "Reporting Engine");
	/**
	 * Passed to the cleanup timer that is set up for every launched engine process.
	 */
	private static final int TIMEOUT_SECONDS = MotadataConfigUtil.getReportEngineTimeoutSeconds();
	private static final String BROWSER_PATH = MotadataConfigUtil.getBrowserBinPath();

	/**
	 * The configured value is in seconds, so a setting of 30 becomes 30000 ms for both engine
	 * socket timeouts.
	 */
	private static final int SOCKET_TIMEOUT_MILLIS = MotadataConfigUtil.getReportSocketTimeoutSeconds() * 1000;
	/**
	 * Day, full month name, year and hour, used as the start of the engine's log prefix.
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("dd-MMMM-yyyy HH");

	// HTML body of report e-mails; ${report.name}, ${timestamp} and ${message} are substituted per mail
	private static final String REPORT_EMAIL_TEMPLATE = "<!doctype html><html><head><meta charset=\"utf-8\"><title>Info Rediscovery</title></head><body bgcolor=\"#F3F6F8\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"><table width=\"100%\" bgcolor=\"#F3F6F8\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\" style=\"border-collapse:collapse;font-family:Arial,Helvetica,sans-serif;background:#f3f6f8\"><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"40\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" width=\"650\" valign=\"top\" align=\"center\"><a href=\"${link}\" target=\"_blank\"><img width=\"85\" height=\"25\" style=\"width:85px;height:25px\" src=\"cid:${logo}\" alt=\"examplevendor\"></a></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" valign=\"top\" align=\"center\"><table width=\"600\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#ffffff\" style=\"padding:0 24px;border-top:4px solid #009ddc;background:#fff\"><tbody><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><img width=\"36\" height=\"36\" style=\"width:36px;height:36px\" src=\"cid:information.png\" alt=\"clear\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"10\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0;text-align:center\"><h1 style=\"font-size:16px;color:#364658;font-family:Arial,Helvetica,sans-serif;margin:0;padding:0 0 5px\">Executed \u2013 ${report.name}</h1><p style=\"color:#9ba3ab;font-size:12px;text-align:center;margin:0;padding:3px 0 0 0;font-weight:700\">${timestamp}</p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0 5px\"><p style=\"color:#364658;font-size:10px;font-weight:700;line-height:14px;margin:0;padding:0 0 10px 0\">${message}</p></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><hr style=\"border:1px solid #eef2f6;margin:0;padding:0\"></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\"><p style=\"color:#364658;font-size:10px;line-height:14px;text-align:center;margin:0;padding:0 0 5px\"><strong>Disclaimer:</strong>This is an automated message generated by ExampleVendor.Please do not reply to this email.<br>For any queries, reach out to your System Admin</p></td></tr><tr style=\"margin:0;padding:0\"><td colspan=\"3\" style=\"margin:0;padding:0\" height=\"24\"></td></tr></tbody></table></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"24\"></td></tr><tr align=\"center\" ; style=\"margin:0;padding:0;text-align:center\"><td style=\"margin:0;padding:0\"><p style=\"font-size:10px;margin:0;padding:0;color:#7b8fa5\">For more details, visit<a style=\"color:#009ddc;text-decoration:none\" href=\"https://www.examplevendor.example/\" target=\"_blank\">www.examplevendor.example</a></p></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"16\"></td></tr><tr align=\"center\" style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\"><table width=\"102\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse:collapse;margin:0;padding:0\"><tbody><tr><td><a href=\"https://www.facebook.com/examplevendor\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:fb.png\" alt=\"Facebook\"></a></td><td><a href=\"https://twitter.com/ExampleVendor\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:twitter.png\" alt=\"Twitter\"></a></td><td><a href=\"https://www.linkedin.com/company/examplevendor/\" target=\"_blank\"><img style=\"vertical-align:middle\" src=\"cid:linkedin.png\" alt=\"Linkedin\"></a></td></tr></tbody></table></td></tr><tr style=\"margin:0;padding:0\"><td style=\"margin:0;padding:0\" height=\"32\"></td></tr></table></body></html>";

	/**
	 * Maps a report id to the second its request was accepted, and is read by the periodic sweep
	 * in start. Each finished, failed or rejected request removes its own entry.
	 */
	private final Map < Long, Long > tickers = new ConcurrentHashMap <>();

	/**
	 * Registers two consumers and a cleanup timer, then completes the start promise without
	 * waiting for any request.
	 */
	@Override
	public void start(final Promise < Void > promise) throws Exception
	{
		vertx.eventBus().localConsumer(this.config().getString("event.type"), (Handler < Message < JsonObject > >) message -> process(message)).exceptionHandler(throwable -> LOGGER.error(throwable));
		// Requests on "report.export" are stamped with that event type so that process looks up
		// the user by name and replies with a UI notification instead of an e-mail.
		vertx.eventBus().localConsumer("report.export", (Handler < Message < JsonObject > >) jsonObjectMessage -> { jsonObjectMessage.body().put("event.type", "report.export"); process(jsonObjectMessage); }).exceptionHandler(throwable -> LOGGER.error(throwable));

		LOGGER.debug(this.config().getString("event.type") + " started successfully!!!");

		// drops report progress entries that have not completed within the allowed time
		vertx.setPeriodic(MotadataConfigUtil.devMode() ? 5000L : 30000L, handler -> {
			try
			{
				final Iterator < Map.Entry < Long, Long > > iterator = tickers.entrySet().iterator();

				while (iterator.hasNext())
				{
					final Map.Entry < Long, Long > item = iterator.next();

					// An entry expires after 600 seconds, or 60 in dev mode. For example, a report
					// accepted at second 1000 is dropped on the first sweep at or after second
					// 1600, with sweeps every 30 seconds in production and every 5 in dev mode.
					if (item.getValue() + (MotadataConfigUtil.devMode() ? 60 : 600) <= DateTimeUtil.currentSeconds())
					{
						// Removing through the iterator keeps the loop valid while the map is
						// changed.
						iterator.remove();
						ReportCacheStore.getStore().removeItem(item.getKey());
						LOGGER.warn(String.format("%s is cleaned up due to timeout", item.getKey()));
					}
				}
			}
			catch (final Exception exception)
			{
				LOGGER.error(exception);
			}
		});
		promise.complete();
	}

	/**
	 * Drives one request from config lookup to delivery. Every path that starts tracking the
	 * report (the token failure branch, the final outcome handler and the catch below) calls
	 * complete on the cache store and removes the tickers entry.
	 */
	private void process(final Message < JsonObject > message)
	{
		try
		{
			final JsonObject event = message.body();

			// The event's id selects the stored report configuration; an unknown id is only
			// logged.
			final JsonObject item = ReportConfigStore.getStore().getItem(event.getLong("id"));

			if (item != null)
			{
				try
				{
					if (CommonUtil.debugEnabled())
					{
						LOGGER.debug(String.format("%s> %s report generation request received", item.getLong("id"), item.getString("report.name")));
					}

					// Progress goes 10, 20, 30 in this method, and the engine's own updates follow
					// from there.
					ReportCacheStore.getStore().updateItem(item.getLong("id"), new JsonObject().put("progress", 10).put("message", "Request queued"));

					this.tickers.put(item.getLong("id"), DateTimeUtil.currentSeconds());

					// Scheduled and e-mailed reports run as the report's owner; exports run as the
					// user named in the event.
					Long userId = item.getLong("report.user");

					if ("report.export".equalsIgnoreCase(event.getString("event.type")))
					{
						// If no user matches the name, calling getLong on the null result throws,
						// and the catch below completes the cache entry and drops the tracking
						// entry.
						userId = UserConfigStore.getStore().getItemByValue("user.name", event.getString("user.name")).getLong("id");
					}

					LOGGER.debug(String.format("%s>Exporting report for : %s", item.getLong("id"), userId));

					// The token reply is only used inside the blocking task, where it supplies the
					// access token and session id for the engine's credentials.
					vertx.eventBus().request("auth.token.create", new JsonObject().put("id", userId)).onComplete(reply -> {
						if (reply.succeeded())
						{
							// A format given in the event overrides the stored one on the
							// configuration object for this run.
							if (event.containsKey("report.format"))
							{
								item.put("report.format", event.getString("report.format"));
							}

							final String fileName;

							// Any format other than "pdf" gives an XLSX file, and a missing format
							// gives PDF. Hyphens are dropped first and runs of spaces then become
							// one underscore, so "CPU - Daily" at second 1000 becomes
							// "CPU_Daily_1000.pdf".
							if (item.containsKey("report.format") && !item.getString("report.format").equalsIgnoreCase("pdf"))
							{
								fileName = item.getString("report.name").replaceAll("-", "").replaceAll(" +", "_") + "_" + DateTimeUtil.currentSeconds() + ".xlsx";

							}
							else
							{
								fileName = item.getString("report.name").replaceAll("-", "").replaceAll(" +", "_") + "_" + DateTimeUtil.currentSeconds() + ".pdf";
							}

							// A fresh event id ties the event.add record to the later
							// event.succeed or event.fail and to the cleanup timer.
							event.put("event.id", CommonUtil.newEventId());

							// The user name defaults to "admin" when the event does not carry one.
							vertx.eventBus().send("event.add", new JsonObject().put("event.context", event).put("event.id", event.getLong("event.id")).put("user.name", event.containsKey("user.name") ? event.getString("user.name") : "admin").put("event.state", "event.add").put("event.type", "report"));

							// The engine is started and its output read on a worker thread,
							// because both calls block until the process writes or exits. The
							// promise yields the exit code used by the outcome handler.
							vertx.executeBlocking((Handler < Promise < Integer > >) promise -> {
								final JsonObject result = (JsonObject) reply.result().body();

								try
								{
									ReportCacheStore.getStore().updateItem(item.getLong("id"), new JsonObject().put("progress", 20).put("message", "Auth token generated"));

									// Deleting an older file of the same name means the later
									// existence check can only find this run's output.
									FileUtils.deleteQuietly(new File(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + "reports" + GlobalConstants.PATH_SEPARATOR + fileName));

									final var arguments = new ArrayList < String >();
									var exitCode = 0;

									// Builds the engine's command line; its options are the
									// credentials, source URL, file name, optional XLSX switch,
									// output folder, browser binary, a free HTTP port, socket
									// timeouts, log location, templates and log prefix.
									arguments.add(GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "./report-engine");

									arguments.add("--credentials=" + new JsonObject().put("auth.token", new JsonObject().put("access_token", result.getString("access.token")).put("session_id", result.getString("session-id"))).encode());
									// The engine loads the export page for this report id from the
									// application's own HTTPS server.
									arguments.add("--url=https://" + MotadataConfigUtil.getHTTPServerHost() + ":" + MotadataConfigUtil.getHTTPServerPort(GlobalConstants.BootstrapType.APP.name()) + "/reports/export/" + event.getLong("id"));
									arguments.add("--filename=" + fileName);

									// Same format rule as the file name, so the "--xlsx" switch is
									// passed exactly when the name ends in ".xlsx".
									if (item.containsKey("report.format") && !item.getString("report.format").equalsIgnoreCase("pdf"))
									{
										arguments.add("--xlsx");
									}

									arguments.add("--output=" + GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "uploads" + GlobalConstants.PATH_SEPARATOR + "reports");
									arguments.add("--browser=" + BROWSER_PATH);
									arguments.add("--http-port=" + PortUtil.getAvailablePort());
									arguments.add("--socket-connection-timeout=" + SOCKET_TIMEOUT_MILLIS);
									arguments.add("--socket-event-timeout=" + SOCKET_TIMEOUT_MILLIS);
									arguments.add("--log-path=" + GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "logs" + GlobalConstants.PATH_SEPARATOR + "reporting");
									arguments.add("--template-path=" + GlobalConstants.CURRENT_DIR + GlobalConstants.PATH_SEPARATOR + "templates" + GlobalConstants.PATH_SEPARATOR + "reports");
									// The prefix joins the formatted date-hour, the engine label
									// and the report id, which separates the logs of concurrent
									// runs.
									arguments.add("--log-prefix=" + LOG_DATE_FORMAT.format(new Date()) + "-Reporting Engine-" + item.getLong("id"));

									final var processBuilder = new ProcessBuilder(arguments);

									ReportCacheStore.getStore().updateItem(item.getLong("id"), new JsonObject().put("progress", 30).put("message", "Exporting report"));

									if (CommonUtil.debugEnabled())
									{
										LOGGER.debug(String.format("%s> starting report-engine", item.getLong("id")));
									}

									final var process = processBuilder.start();

									// The timer receives the process, its builder and the event id
									// together with the configured timeout.
									WorkerUtil.setupCleanupTimer(TIMEOUT_SECONDS, process, processBuilder, event.getLong("event.id"), null, null);

									// each output line of the engine carries a Base64-encoded JSON progress update
									try (final var reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
									{
										var line = "";

										while ((line = reader.readLine()) != null)
										{
											try
											{
												for (final String value : line.trim().split("\n"))
												{
													// Each trimmed value is Base64-decoded into a JSON
													// object and handed to the cache store as the
													// report's latest progress.
													ReportCacheStore.getStore().updateItem(item.getLong("id"), new JsonObject(new String(Base64.getDecoder().decode(value.trim()))));
												}
											}
											catch (final Exception exception)
											{
												LOGGER.error(new Exception(exception.getMessage() + ": " + line));
												// A line that fails to decode or parse marks the run
												// as failed with -1, but reading goes on so that
												// later updates still reach the cache.
												exitCode = -1;
											}
										}
									}
									// The exit status replaces the loop's value only when the
									// process has already ended; otherwise 0, or -1 after a bad
									// line, is what the promise receives.
									if (!process.isAlive())
									{
										exitCode = process.exitValue();
									}

									if (CommonUtil.debugEnabled())
									{
										LOGGER.debug(String.format("%s> report engine with PID %s exited with status code %s", item.getLong("id"), process.pid(), exitCode));
									}
									promise.complete(exitCode);
								}
								catch (Exception exception)
								{
									LOGGER.error(exception);
									// Failures inside the blocking task are reported here with
									// error code MD031, so the outcome handler does not send a
									// second event.fail for them.
									vertx.eventBus().send("event.fail", new JsonObject().put("event.id", event.getLong("event.id")).put("error.code", "MD031").put("message", String.format("Failed to generate report %s. Possible reason: %s", item.getString("report.name"), exception.getMessage())).put("error", CommonUtil.formatStackTrace(exception.getStackTrace())));
									promise.fail(exception);
								}

							}).onComplete(outcome -> {
								// Delivery needs three things: the task succeeded, the engine
								// returned 0, and the file exists under uploads/reports.
								if (outcome.succeeded() && outcome.result() == 0 && vertx.fileSystem().existsBlocking("uploads" + GlobalConstants.PATH_SEPARATOR + "reports" + GlobalConstants.PATH_SEPARATOR + fileName))
								{
									if ("report.export".equalsIgnoreCase(event.getString("event.type")))
									{
										// The relative path is URL-encoded for the UI; with "/" as
										// the separator, "reports/CPU_Daily_1000.xlsx" becomes
										// "reports%2FCPU_Daily_1000.xlsx".
										EventBusConstants.publish(event.getString("session-id"), "ui.notification.csv.export.ready", event.put("file.name", URLEncoder.encode("reports" + GlobalConstants.PATH_SEPARATOR + fileName, StandardCharsets.UTF_8)).put("status", "succeed"));

										if (CommonUtil.debugEnabled())
										{
											LOGGER.debug(String.format("%s> exporting...", item.getLong("id")));
										}
									}
									else if ("report".equalsIgnoreCase(event.getString("event.type")))
									{
										final JsonObject context = event.getJsonObject("event.context");

										if (context != null)
										{
											// Takes the sender, recipients, subject and message
											// from the event context, turning each newline in the
											// message into a "<br>". The template receives the
											// timestamp, report name and message, and the mail
											// carries the report, the information icon and the
											// shared inline icons.
											Notification.sendEmail(
											new JsonObject().put("email.notification.attachment.disposition.type", "inline").put("email.notification.attachments", new JsonArray().add("reports" + GlobalConstants.PATH_SEPARATOR + fileName).add("information.png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS)).put("email.notification.subject", String.format("Report: %s", context.getString("subject"))).put("email.notification.recipients", context.getJsonArray("to")).put("email.notification.sender", context.getString("from")).put("email.notification.content", new StringSubstitutor(new JsonObject().put("timestamp", DateTimeUtil.timestamp()).put("report.name", item.getString("report.name")).put("message", context.getString("message").replaceAll("\n", "<br>")).getMap()).replace(REPORT_EMAIL_TEMPLATE).getBytes(StandardCharsets.UTF_8)));

											if (CommonUtil.debugEnabled())
											{
												LOGGER.debug(String.format("%s> emailing...", item.getLong("id")));
											}
										}
									}
									else if (event.containsKey("scheduler.context"))
									{
										// Scheduled runs mail a fixed greeting to the scheduler's
										// recipients, and an empty or missing list sends no mail.
										// The event still succeeds either way.
										final JsonObject context = event.getJsonObject("scheduler.context");

										if (context.getJsonArray("scheduler.email.recipients") != null && !context.getJsonArray("scheduler.email.recipients").isEmpty())
										{
											Notification.sendEmail(
											new JsonObject().put("email.notification.attachment.disposition.type", "inline").put("email.notification.attachments", new JsonArray().add("reports" + GlobalConstants.PATH_SEPARATOR + fileName).add("information.png").addAll(Notification.EMAIL_NOTIFICATION_INLINE_ATTACHMENT_ICONS)).put("email.notification.content", new StringSubstitutor(new JsonObject().put("timestamp", DateTimeUtil.timestamp()).put("report.name", item.getString("report.name")).put("message", "Hello,<br>Kindly find attached Reports.<br>Thank you").getMap()).replace(REPORT_EMAIL_TEMPLATE).getBytes(StandardCharsets.UTF_8)).put("email.notification.subject", String.format("Report: %s", item.getString("report.name"))).put("email.notification.recipients", context.getJsonArray("scheduler.email.recipients")));

											if (CommonUtil.debugEnabled())
											{
												LOGGER.debug(String.format("%s> emailing...", item.getLong("id")));
											}
										}
									}
									// Any of these branches, including the one that sends nothing,
									// ends in event.succeed.
									vertx.eventBus().send("event.succeed", new JsonObject().put("event.id", event.getLong("event.id")));
								}
								else
								{
									LOGGER.warn(String.format("Failed to generate report %s. Possible reason: %s", item.getLong("id"), outcome.failed() ? outcome.cause().getMessage() : "file not found"));

									// A failed outcome already sent event.fail from the blocking
									// task, so only a nonzero exit code or a missing file is
									// reported here.
									if (outcome.succeeded())
									{
										vertx.eventBus().send("event.fail", new JsonObject().put("event.id", event.getLong("event.id")).put("error.code", "MD031").put("message", String.format("Failed to generate report %s. Possible reason: %s", item.getString("report.name"), outcome.result() != 0 ? "report engine exited with status code " + outcome.result() : "file not found")));
									}
								}
								// Runs for success and failure alike, so the periodic sweep never
								// has to clean up a request that got this far.
								ReportCacheStore.getStore().complete(item.getLong("id"));
								tickers.remove(item.getLong("id"));
							});
						}
						else
						{
							// Without a token the engine is never started, and the event.add step
							// has not been reached yet either.
							LOGGER.warn(String.format("Failed to generate report %s. Possible reason: %s", item.getLong("id"), reply.cause().getMessage()));
							ReportCacheStore.getStore().complete(item.getLong("id"));
							tickers.remove(item.getLong("id"));
						}
					});
				}
				catch (final Exception exception)
				{
					LOGGER.error(exception);
					ReportCacheStore.getStore().complete(item.getLong("id"));
					tickers.remove(item.getLong("id"));
				}
			}
			else
			{
				LOGGER.warn(String.format("Item %s not found", event.encode()));
			}
		}
		catch (final Exception exception)
		{
			LOGGER.error(exception);
		}
	}
}
