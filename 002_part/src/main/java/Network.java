import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts the guide's requests to its server, one at a time from ResourceManager's loader thread,
 * and reports their progress to the screen that waits for them.
 */
public final class Network
{
    /**
     * The guide download under way, and whether reset has dropped it.
     */
    private static HttpConnection guideConnection;

    private static boolean guideCancelled;

    /**
     * Drops the download under way; its fetch ends with status 1005.
     */
    public static void reset()
    {
        guideCancelled = true;
        HttpConnection c = guideConnection;
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * POSTs the body to the url and returns the response, or null with status[0] set to the HTTP
     * status, 1001 (no memory), 1004 (a failed connection) or 1005 (dropped by reset). Each name in
     * headerNames is replaced by that response header's value.
     */
    public static byte[] fetch(String url, byte[] body, int[] status, String[] headerNames, ResourceJob job)
    {
        guideCancelled = false;
        HttpConnection c = null;
        InputStream in = null;
        try
        {
            progress(job, 1, 0);
            c = (HttpConnection) Connector.open(url);
            guideConnection = c;
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Content-Length", Integer.toString(body.length));
            OutputStream out = c.openOutputStream();
            out.write(body);
            out.close();
            int code = c.getResponseCode();
            if (code != HttpConnection.HTTP_OK)
            {
                status[0] = guideCancelled ? 1005 : code;
                return null;
            }
            if (headerNames != null)
            {
                for (int i = 0; i < headerNames.length; i++)
                {
                    headerNames[i] = c.getHeaderField(headerNames[i]);
                }
            }
            int length = (int) c.getLength();
            in = c.openInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream(length > 0 ? length : 1024);
            byte[] chunk = new byte[1024];
            int n;
            progress(job, 2, 0);
            while ((n = in.read(chunk)) != -1)
            {
                data.write(chunk, 0, n);
                if (length > 0)
                {
                    progress(job, 2, data.size() * 100 / length);
                }
            }
            if (guideCancelled)
            {
                status[0] = 1005;
                return null;
            }
            return data.toByteArray();
        }
        catch (OutOfMemoryError e)
        {
            status[0] = 1001;
        }
        catch (Exception e)
        {
            status[0] = guideCancelled ? 1005 : 1004;
        }
        finally
        {
            guideConnection = null;
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (c != null)
                {
                    c.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        return null;
    }

    private static void progress(ResourceJob job, int stage, int percent)
    {
        if (job.callback != null)
        {
            job.callback.startMove(job.jobType, 0, stage, percent);
        }
    }
}
