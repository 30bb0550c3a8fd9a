/*
 * Runs one of three echo servers on a Win32 pipe channel, picked by the command line. Stream mode
 * reads strings in a loop and answers through an output stream taken per message. Request mode
 * reads in a loop and answers with channel.write. Listener mode registers a callback and blocks
 * the main thread on a latch. Each mode stops on the text "[stop]", sleeps the given delay before
 * handling each message and echoes back only when duplex is set; stream mode uses the ID_EPCNET
 * channel name, the other two ID_WISNET.
 */
import com.hp.tis.ewo.common.communication.CommChannel;
import com.hp.tis.ewo.common.communication.CommChannelExistsException;
import com.hp.tis.ewo.common.communication.CommChannelListener;
import com.hp.tis.ewo.common.communication.EWAnetChannelConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * A very simple test server for testing EWAnetChannel.
 * Three tests are possible.<BR>
 * echoStream simulates communication of a local named pipe over streams.
 * Every message is send to the server which stops communication
 * by sending "[stop]".<BR>
 * echoRequest simulates communication of a listener over socket.
 * Every message is send as a single connection to the server. After
 * each the server writes an echo to an output stream which is then
 * received by the client.<BR>
 * echoListener simulates listener over socket.
 */
public class TestServer
{
    private TestServer()
    {
    }

    /**
     * Pauses before each echo; the value goes to Thread.sleep, so it is in milliseconds, and an
     * interruption just ends the pause early.
     */
    private static void sleep(int timeout)
    {
        try
        {
            Thread.sleep(timeout);
        }
        catch (InterruptedException ex)
        {
            // do nothing
        }
    }

    /**
     * Prints the message and, in duplex mode, writes it back through the given channel; write
     * failures are printed and never reach the caller, so the calling loop keeps reading.
     */
    private static void echo(String message, CommChannel channel,
        boolean duplex)
    {
        System.out.println("TestServer received: " + message);
        if (duplex)
        {
            try
            {
                channel.write(message);
            }
            catch (IOException ex)
            {
                System.out.println(ex);
                ex.printStackTrace();
            }
        }
    }

    private static void echoStreamServer(int timeout, boolean duplex)
    {
        CommChannel channel = null;
        try
        {
            channel = new CommChannel(
            EWAnetChannelConstants.getChannelName(EWAnetChannelConstants.ID_EPCNET),
                true, duplex, 60000, CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
            System.out.println("Listening on pipe: " + channel.getSessionSafeName());
        }
        catch (CommChannelExistsException ex)
        {
            // Unlike TestClient, a creation failure does not exit; channel stays null and the
            // method returns without serving.
            System.out.println(ex);
        }

        if (channel != null)
        {
            try
            {
                String message = null;
                // readString returning null ends the loop just as "[stop]" does, and "[stop]"
                // itself is neither printed nor echoed.
                while ((message = channel.readString()) != null
                    && !"[stop]".equals(message))
                {
                    sleep(timeout);
                    System.out.println("TestServer received: " + message);
                    if (duplex)
                    {
                        try
                        {
                            // An output stream is taken and closed for each reply inside the loop;
                            // an I/O error here is printed and the loop goes on reading.
                            OutputStream out = channel.getOutputStream();
                            out.write(message.getBytes());
                            out.close();
                        }
                        catch (IOException ex)
                        {
                            System.out.println(ex);
                            ex.printStackTrace();
                        }
                    }
                }
                System.out.print("stopping server...");
                // Reached only after the loop ends normally; an IOException from readString jumps
                // to the catch below and skips this close.
                channel.close();
            }
            catch (IOException ex)
            {
                System.out.println(ex);
                ex.printStackTrace();
            }
        }
    }
    
    private static void echoRequestServer(int timeout, boolean duplex)
    {
        CommChannel channel = null;
        try
        {
            channel = new CommChannel(
            EWAnetChannelConstants.getChannelName(EWAnetChannelConstants.ID_WISNET),
                true, duplex, 60000, CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
        }
        catch (CommChannelExistsException ex)
        {
            System.out.println(ex);
        }

        if (channel != null)
        {
            try
            {
                String message = null;
                while ((message = channel.readString()) != null
                    && !"[stop]".equals(message))
                {
                    sleep(timeout);
                    // Replies go through echo, which uses channel.write instead of a separate
                    // output stream.
                    echo(message, channel, duplex);
                }
                System.out.print("stopping server...");
            }
            catch (IOException ex)
            {
                System.out.println(ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Listener mode registers a callback and waits for "[stop]"; messages are handled on the
     * channel's callback thread.
     */
    private static void echoListenerServer(int timeout, boolean duplex)
    {
        CommChannel channel = null;
        // The listener runs on a daemon thread, so main waits here until "[stop]" arrives.
        final CountDownLatch stopped = new CountDownLatch(1);
        try
        {
            channel = new CommChannel(
            EWAnetChannelConstants.getChannelName(EWAnetChannelConstants.ID_WISNET),
                true, duplex, 60000, CommChannel.CHANNEL_TYPE_WIN32_PIPE, null);
        }
        catch (CommChannelExistsException ex)
        {
            System.out.println(ex);
        }
        if (channel != null)
        {
            try
            {
                // The callback uses aCallerChannel rather than the local channel because channel
                // is assigned twice and so cannot be captured by the anonymous class; timeout and
                // duplex are never reassigned and can be.
                channel.addChannelListener(new CommChannelListener()
                {
                    public void messageSent(String aMessage,
                        CommChannel aCallerChannel)
                    {
                        if ("[stop]".equals(aMessage))
                        {
                            System.out.print("stopping server...");
                            try
                            {
                                // countDown runs only after close returns normally, so the main
                                // thread is released only by a stop whose close succeeds.
                                aCallerChannel.close();
                                stopped.countDown();
                            }
                            catch (IOException ex)
                            {
                                System.out.println(ex);
                            }
                        }
                        else
                        {
                            // Every other message, including an empty one, is delayed and then
                            // echoed.
                            sleep(timeout);
                            echo(aMessage, aCallerChannel, duplex);
                        }
                    }
                });
                // Blocks until the callback sees "[stop]"; an interrupt here lands in the catch
                // below and the method returns.
                stopped.await();
            }
            catch (IOException | InterruptedException ex)
            {
                System.out.println(ex);
            }
        }
    }

    private static void usage()
    {
        System.out.println("usage:");
        System.out.println(
            "    -echo [timeout in mcsec] [-stream | -request | -listener] [-duplex]");
    }

    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            usage();
        }
        else if (args[0].equals("-echo"))
        {
            int timeout = 0;
            boolean duplex = false;
            String serverType = "-stream";
            if (args.length > 1)
            {
                // A non-numeric second argument makes parseInt throw NumberFormatException, which
                // ends main before any server starts.
                timeout = Integer.parseInt(args[1]);
            }
            if (args.length > 2)
            {
                serverType = args[2];
            }
            if (args.length > 3 && args[3].equals("-duplex"))
            {
                duplex = true;
            }
            // An unknown mode name matches none of these branches, so nothing starts. Example:
            // "-echo 500 -listener -duplex" sleeps 500 ms per message in listener mode and echoes
            // back.
            if ("-stream".equals(serverType))
            {
                echoStreamServer(timeout, duplex);
            }
            else if ("-request".equals(serverType))            
            {
                echoRequestServer(timeout, duplex);
            }
            else if ("-listener".equals(serverType))
            {
                echoListenerServer(timeout, duplex);
            }
        }
    }
}
