/*
 * Builds a JAX-WS client for a remote SOAP control service and hands callers a JacControl delegate
 * that wraps it. connect() derives the WSDL address from host, port and an optional proxy prefix,
 * creates the service port, points calls through the proxy prefix when one is given and sets
 * connect and receive timeouts. The delegate field is the only state callers see: getJacControl
 * returns what the last connect produced, which is null before any connect or after a runtime
 * failure. disconnect and release do nothing.
 */
package ch.bruker.jac.servicegui.api;

import ch.bruker.jac.server.soap.JacSoapControl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

public class JacSoapControlConnection implements JacControlConnection {

  private final String address;

  private final int port;

  /**
   * Must not be null, since connect calls isEmpty on it; an empty string means a direct
   * connection.
   */
  private final String webProxyPath;

  private final Logger logger;

  private JacSoapControl jacControl;

  private JacControl jacControlSoapDelegate;

  private static final int CONNECT_TIMEOUT_MS = 20000;
  private static final int RECEIVE_TIMEOUT_MS = 20000;

  /**
   * ctor.
   *
   * @param address
   *          the address to connect to
   * @param serverPort
   *          the port of the server
   * @param webProxyPath
   *          the path prefix of a web proxy, may be empty
   */
  public JacSoapControlConnection(final String address, final int serverPort,
      final String webProxyPath) {
    this.address = address;
    this.port = serverPort;
    this.webProxyPath = webProxyPath;
    // The logger is held in a field, so the lowered level stays in effect while this object is
    // alive.
    this.logger = Logger
        .getLogger("javax.enterprise.resource.webservices.jaxws.server");
    this.logger.setLevel(Level.WARNING);
  }

  @Override
  public JacControl connect() throws MalformedURLException {
    // reconstruct the server's soap interface http address
    final URL url = new URL("http://" + address + ":" + port + webProxyPath
        + "/ws/JacSoapControl?wsdl");

    // use the SAAJ implementation's meta factory
    System.setProperty("javax.xml.soap.SAAJMetaFactory",
        "com.sun.xml.messaging.saaj.soap.SAAJMetaFactoryImpl");

    // Cleared before the attempt, so a failed reconnect returns null instead of the previous
    // delegate.
    jacControlSoapDelegate = null;

    // runtime errors leave the delegate null
    try {
      // Namespace and local name must match the service element in the WSDL, or Service.create
      // fails.
      final QName qname = new QName("http://soap.server.jac.bruker.ch/",
          "JacSoapControlImplService");

      // creating service
      final Service service = Service.create(url, qname);

      // getting port
      jacControl = service.getPort(JacSoapControl.class);

      final Map<String, Object> requestContext = ((BindingProvider) jacControl)
          .getRequestContext();

      if (!webProxyPath.isEmpty()) {
        // Alter the call addressing to support web proxies
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, "http://"
            + address + ":" + port + webProxyPath + "/ws/JacSoapControl");
      }

      // 20 seconds timeouts
      requestContext.put("com.sun.xml.internal.ws.connect.timeout",
          CONNECT_TIMEOUT_MS);
      requestContext.put("com.sun.xml.internal.ws.request.timeout",
          RECEIVE_TIMEOUT_MS);

      // The same two timeouts are set under several property names, so they take effect in
      // whichever JAX-WS runtime reads one of these keys.
      requestContext.put("com.sun.xml.ws.connect.timeout",
          CONNECT_TIMEOUT_MS);
      requestContext.put("com.sun.xml.ws.request.timeout",
          RECEIVE_TIMEOUT_MS);

      requestContext.put("javax.xml.ws.client.connectionTimeout",
          CONNECT_TIMEOUT_MS);
      requestContext.put("javax.xml.ws.client.receiveTimeout",
          RECEIVE_TIMEOUT_MS);

      jacControlSoapDelegate = new JacControlSoapDelegate(jacControl);

    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    // A bad URL throws MalformedURLException before the try block; runtime failures inside it
    // return null instead.
    return jacControlSoapDelegate;
  }

  @Override
  public void disconnect() {
  }

  @Override
  public void release() {

  }

  @Override
  public JacControl getJacControl() {
    // Null until connect succeeds.
    return jacControlSoapDelegate;
  }

}
