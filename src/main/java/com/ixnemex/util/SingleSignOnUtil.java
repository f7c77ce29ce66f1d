/*
 * Builds and uses a SAML client for single sign-on, reading its settings from the single sign-on
 * config store. init must run first: it fills the shared static client and logout URL, either from
 * an identity-provider metadata file or from entity IDs, a login URL and a certificate.
 * getUserName and the logout-URL helpers parse SAML XML through getNode, and getServerURL builds
 * the callback base. Every method logs its exceptions and returns null, an empty string or a
 * partial result instead of throwing.
 */
package com.ixnemex.util;

import com.coveo.saml.SamlClient;
import com.google.common.base.Strings;
import com.ixnemex.Bootstrap;
import com.ixnemex.GlobalConstants;
import com.ixnemex.store.SingleSignOnConfigStore;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SingleSignOnUtil {

  /**
   * Format arguments in order: form action, hidden field id, field name and field value; the
   * inline script submits the form as soon as the page loads, so the browser POSTs the value on.
   */
  public static final String REDIRECT_TEMPLATE = """
    <html><head></head><body><form id='TheForm' action='%s' method='POST'>
    <input type='hidden' id='%s' name='%s' value='%s'/></form></body></html></form><script type='text/javascript'>document.getElementById('TheForm').submit();</script></body></html>""";
  public static final String SAML_REQUEST = "SAMLRequest";
  public static final String SAML_RESPONSE = "SAMLResponse";
  public static final String SAML_IDENTITY_PROVIDER_LOGOUT_URL = "saml.identity.provider.logout.url";

  public static final String NAME_ID = "NameID";
  public static final String SINGLE_LOGOUT_SERVICE = "SingleLogoutService";

  public static final String INVALID_RESPONSE = "Invalid SSO Configuration";
  private static final Logger LOGGER = new Logger(SingleSignOnUtil.class, "util", "Single Sign On Util");
  /**
   * Set only by init and shared by all callers; stays null until init succeeds.
   */
  private static SamlClient samlClient;
  private static String logoutURL;

  private SingleSignOnUtil ()
  {

  }

  /**
   * Returns the NameID text from the SAMLRequest parameter, or null if decoding, inflating or
   * parsing fails or no NameID element exists.
   */
  public static String getUserName (final RoutingContext request)
  {
    String result = null;

    try
    {
      InputStream requestStream = new ByteArrayInputStream(Base64.decodeBase64(request.request().getParam(SAML_REQUEST)));

      // requests sent with GET carry a raw-deflated payload
      if ("GET".equals(request.request().method().name()))
      {
        // The true flag makes the Inflater expect raw deflate data with no zlib header or
        // checksum, which is how the GET payload is sent.
        requestStream = new InflaterInputStream(requestStream, new Inflater(true));
      }

      result = Objects.requireNonNull(getNode(requestStream, NAME_ID)).getTextContent();

    } catch (final Exception exception)
    {
      LOGGER.error(exception);
    }

    return result;
  }

  public static String getLogoutURL ()
  {
    return logoutURL;
  }

  /**
   * Parses the stream and returns the first element whose local name matches, or null on a parse
   * error or when none match; it does not close the stream.
   */
  private static Node getNode (final InputStream inputStream, final String nodeName)
  {
    Node node = null;

    try
    {
      // The factory must be namespace-aware: getElementsByTagNameNS with "*" then matches the
      // local name under any namespace or prefix, so "saml:NameID" matches NameID.
      final DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultNSInstance();

      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

      final DocumentBuilder builder = factory.newDocumentBuilder();

      final Document document = builder.parse(inputStream);

      node = document.getElementsByTagNameNS("*", nodeName).item(0);

    } catch (final Exception exception)
    {
      LOGGER.error(exception);
    }

    return node;
  }

  /**
   * Reads the Location attribute of the first SingleLogoutService element in metadata; a missing
   * element or attribute throws inside the try and yields null.
   */
  public static String getLogoutURL (final InputStream stream)
  {
    String logoutURL = null;

    try
    {
      logoutURL = Objects.requireNonNull(getNode(stream, SINGLE_LOGOUT_SERVICE)).getAttributes().getNamedItem("Location").getTextContent();
    } catch (final Exception exception)
    {
      LOGGER.error(exception);
    }

    return logoutURL;
  }

  public static SamlClient getSAMLClient ()
  {
    return samlClient;
  }

  /**
   * Reads the "saml.authentication.context" settings; if the store has no item, the client and
   * logout URL keep their earlier values.
   */
  public static void init ()
  {
    Reader metadata = null;

    try
    {
      if (SingleSignOnConfigStore.getStore().getItem() != null)
      {
        final JsonObject configs =
          SingleSignOnConfigStore.getStore().getItem().getJsonObject("saml.authentication.context");

        if (configs.getBoolean("saml.file.based.authentication", false))
        {
          // In file mode the metadata file is opened twice: once as a Reader for the client and
          // once as a stream to pull out the logout URL.
          metadata = new FileReader(configs.getString("saml.configuration.file"));

          samlClient = SamlClient.fromMetadata(configs.getString("saml.service.provider.entity.id"),
            getServerURL() + "/api/v1/sso/callback",
            metadata);

          logoutURL = getLogoutURL(new FileInputStream(configs.getString("saml.configuration.file")));

        } else
        {
          // In manual mode the identity provider's certificate comes from getCertificate, which
          // can return null if loading fails.
          samlClient = new SamlClient(configs.getString("saml.service.provider.entity.id"),
            getServerURL() + "/api/v1/sso/callback",
            configs.getString("saml.identity.provider.login.url"),
            configs.getString("saml.identity.provider.entity.id"),
            getCertificate());

          logoutURL = SingleSignOnConfigStore.getStore().getItem()
            .getJsonObject("saml.authentication.context")
            .getString(SAML_IDENTITY_PROVIDER_LOGOUT_URL);
        }
      } else
      {
        LOGGER.warn("SSO Not configured");
      }
    } catch (final Exception exception)
    {
      LOGGER.error(exception);

    } finally
    {
      try
      {
        if (metadata != null)
        {
          metadata.close();
        }
      } catch (final Exception ignored)
      {

      }
    }
  }

  /**
   * Uses the uploaded certificate file when "saml.identity.provider.certificate" is set, otherwise
   * the fingerprint setting's text; returns null on any failure.
   */
  private static X509Certificate getCertificate ()
  {
    X509Certificate certificate = null;

    try
    {
      Buffer buffer;

      if (SingleSignOnConfigStore.getStore().getItem()
        .getJsonObject("saml.authentication.context")
        .containsKey("saml.identity.provider.certificate"))
      {
        // The setting is an array whose first object's "result" string names a file in the uploads
        // folder of the current directory.
        buffer = Bootstrap.vertx().fileSystem().readFileBlocking(GlobalConstants.CURRENT_DIR +
          GlobalConstants.PATH_SEPARATOR + "uploads" +
          GlobalConstants.PATH_SEPARATOR +
          SingleSignOnConfigStore.getStore().getItem()
            .getJsonObject("saml.authentication.context")
            .getJsonArray("saml.identity.provider.certificate")
            .getJsonObject(0)
            .getString("result"));
      } else
      {
        // The fingerprint string's bytes are parsed directly, so it must hold the certificate
        // itself, not a hash of it.
        buffer = Buffer.buffer(SingleSignOnConfigStore.getStore().getItem()
          .getJsonObject("saml.authentication.context")
          .getString("saml.identity.provider.fingerprint"));
      }

      final CertificateFactory factory = CertificateFactory.getInstance("X.509");

      certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(buffer.getBytes()));

    } catch (final Exception exception)
    {
      LOGGER.error(exception);
    }

    return certificate;
  }

  /**
   * If a lookup throws, the error is logged and whatever was appended so far is returned, possibly
   * an empty string.
   */
  public static String getServerURL ()
  {
    final StringBuilder serverURL = new StringBuilder(0);

    try
    {
      serverURL.append(MotadataConfigUtil.httpsEnabled() ? "https" : "http")
        .append("://")
        .append((Strings.isNullOrEmpty(MotadataConfigUtil.getVIPIPAddress())) ? MotadataConfigUtil.getHost() :
          MotadataConfigUtil.getVIPIPAddress())
        .append(((MotadataConfigUtil.httpsEnabled() && MotadataConfigUtil.getHTTPServerPort(
          GlobalConstants.BootstrapType.APP.name()) == 443) ||
          (!MotadataConfigUtil.httpsEnabled() && MotadataConfigUtil.getHTTPServerPort(
            GlobalConstants.BootstrapType.APP.name()) == 80)) ? "" :
          ":" + MotadataConfigUtil.getHTTPServerPort(
            GlobalConstants.BootstrapType.APP.name()));

    } catch (final Exception exception)
    {
      LOGGER.error(exception);
    }

    return serverURL.toString();
  }
}
