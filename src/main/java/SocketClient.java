/*
 * Opens a J2ME socket connection in the constructor, then opens each of its input and output
 * streams on first request and reuses them; close releases the streams before the connection,
 * ignoring any failure.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import v7.Config;

public class SocketClient
{
  private SocketConnection connection;
  private InputStream inputStream;
  private OutputStream outputStream;

  public SocketClient(String host, int port)
  {
    try
    {
      this.connection = ((SocketConnection)Connector.open(v7.Config.apply("socket://" + host + ":" + port)));
    } catch (Exception e) {
      // Any failure leaves the constructor as an undeclared IOException that keeps only the
      // message, not the cause.
      throw rethrow(new IOException(e.getMessage()));
    }
  }

  public InputStream getInputStream() throws IOException {
    // Later calls return the same stream.
    if (this.inputStream == null)
      this.inputStream = this.connection.openInputStream();
    return this.inputStream;
  }

  public OutputStream getOutputStream() throws IOException {
    if (this.outputStream == null)
      this.outputStream = this.connection.openOutputStream();
    return this.outputStream;
  }

  public void close()
  {
    try {
      // Each close has its own try, so one failure never skips the others.
      if (this.inputStream != null)
        this.inputStream.close(); } catch (Exception e) {  }
    try { if (this.outputStream != null)
        this.outputStream.close(); } catch (Exception e) {  }
    try { if (this.connection != null)
        this.connection.close();
    }
    catch (Exception e)
    {
    }
  }

  // Throws a checked exception without declaring it on the caller.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
