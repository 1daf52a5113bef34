import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs an HTTP GET on its own thread and reports the outcome in TextReader.readState: 1 success, -2 a non-200
 * status, -1 an exception.
 */
final class HttpFetcher implements Runnable {
    private final String sURL;

    HttpFetcher(String url) {
        this.sURL = url;
    }

    public final void run() {
        try {
            HttpConnection v_connection; //Соединение с сайтом
            InputStream v_is;            //Потоковые данные

            // The third argument asks for timeout exceptions, so a stalled connection ends in the
            // -1 path.
            v_connection = (HttpConnection)Connector.open(sURL,Connector.READ_WRITE,true);

            if (TextReader.setConnection(v_connection).getResponseCode()
                    != HttpConnection.HTTP_OK) {
                TextReader.readState= -2;
                return;
            }

            v_is = TextReader.getConnection().openInputStream();
            TextReader.setStream(v_is);

            TextReader.readState = 1;
        } catch (Exception e) {
            TextReader.readState = -1;
        }
    }
}
