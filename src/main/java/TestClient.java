/*
 * Sends one message as bytes over a Win32 pipe channel and, in duplex mode, prints the string the
 * other side sends back. main parses the arguments and passes them to echoStreamClient, which
 * opens the channel, writes, closes the output stream and only then reads a reply. The channel
 * name uses the same constant as the request and listener modes of TestServer.
 */
import com.hp.tis.ewo.common.communication.CommChannel;
import com.hp.tis.ewo.common.communication.CommChannelExistsException;
import com.hp.tis.ewo.common.communication.EWAnetChannelConstants;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A very simple test client which throw messages to a test server and 
 * can send or receive echoed messages back from the server.
 * 
 */
public class TestClient
{
    private static void echoStreamClient(String message, boolean duplex)
    {
        CommChannel channel = null;
        try
        {
            // The second argument is false here, where TestServer passes true for the listening
            // side.
            channel = new CommChannel(EWAnetChannelConstants.getChannelName(EWAnetChannelConstants.ID_WISNET), false, duplex,
                60000, CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
        }
        catch (CommChannelExistsException ex)
        {
            System.out.println(ex);
            System.exit(-1);
        }

        if (channel != null)
        {
            try
            {
                OutputStream out = channel.getOutputStream();
                byte[] arr = message.getBytes();
                out.write(arr);
                out.close();
                if (duplex)
                {
                    System.out.println("Test Client received: " + channel.readString());
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                System.out.println(ex);
            }
        }
    }
    
    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            System.out.println("usage:");
            System.out.println("    -echo [msg]");
        }
        else if (args[0].equals("-echo"))
        {
            String message = "Hallo world!";
            boolean duplex = false;
            if (args.length > 1)
            {
                message = args[1];
            }
            // -duplex counts only as the third argument: "-echo hi -duplex" sends "hi" in duplex
            // mode, while "-echo -duplex" sends the text "-duplex" one way.
            if (args.length > 2 && args[2].equals("-duplex"))
            {
                duplex = true;
            }
            echoStreamClient(message, duplex);
        }
    }
}
