package com.hp.tis.ewo.clienttools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLConnection;

/**
 * Standard implementation to exchange access tokens between client and server
 * by using TCP socket communication.
 * 
 */
public class ClientTokenHandlerClientTCPTransfer implements ClientTokenHandler
{

    /** 
     * The String which is send back to the server to acknowledge that the 
     * token has been received.
     */
    private static final String ACKNOWLEDGE_STRING = "Token_Received";

    /**
     * tokenString is written by the listener thread and read in prepareTokenCheck on the calling
     * thread; volatile, so the calling thread sees the stored token.
     */
    volatile String tokenString = null;
    ServerSocket servSock = null;
    Socket socket = null;
    String port = null;
    String socketAddress = null;
    /**
     * Port 0 lets the system choose a free port, which is then sent to the server in a header.
     */
    final int defaultListenPort = 0;

    /** Default visibility is protected.*/
    protected ClientTokenHandlerClientTCPTransfer()
    {

        // no parameters required here.
    }

    /** See specification in ClientTokenHandler.
     * @see ClientTokenHandler#prepareTokenRequest(java.net.URLConnection)
     */
    public void prepareTokenRequest(URLConnection conn)
        throws IOException
    {

        String toHost = conn.getURL().getHost();
        int toPort = conn.getURL().getPort();
        // getPort returns -1 when the URL has no port; the protocol's default port is used then
        // (80 for HTTP, 443 for HTTPS).
        if (toPort == -1)
        {
            toPort = conn.getURL().getDefaultPort();
        }
        // Connect once to the server only to learn the local address used to reach it
        Socket probe = new Socket(toHost, toPort);
        InetAddress localAddress;
        final InetAddress serverAddress = probe.getInetAddress();
        try
        {
            // The probe's local address is the interface that routes to the server, so the server
            // can connect back to it.
            localAddress = probe.getLocalAddress();
            socketAddress = localAddress.getHostAddress();
        }
        finally
        {
            try
            {
                probe.close();
            }
            catch (IOException e)
            {
                //Ignore failure to close probe socket.
            }
        }

        // Listen only on the local address used to reach the server
        servSock = new ServerSocket(defaultListenPort, 50, localAddress);
        // The actual port is read after binding because port 0 was requested.
        port = (new Integer(servSock.getLocalPort())).toString();

        //Update headers with Connection details.
        conn.setRequestProperty(HTTP_HEADER_TOKEN_TRANSFER_PORT, port);
        conn.setRequestProperty(
            HTTP_HEADER_TOKEN_TRANSFER_SOCKET_ADDRESS,
            socketAddress);

        // The accept runs on its own thread because the server connects back only after the HTTP
        // request with these headers has been sent.
        Runnable socketRunnable = new Runnable()
        {
            public void run()
            {

                int charsread = 0;

                try
                {
                    System.out.println(
                        "Time: "
                            + new Long(System.currentTimeMillis()).toString()
                            + "<prepareTokenRequest>"
                            + ": "
                            + "Trying to open a Socket on port : "
                            + port
                            + " Local IP Address is: "
                            + socketAddress);

                    System.out.println(
                        "Time: "
                            + new Long(System.currentTimeMillis()).toString()
                            + "<prepareTokenRequest>"
                            + ": "
                            + "Waiting for connection from server...");

                    //The accept() method blocks until a connection is made:
                    Socket accepted = servSock.accept();
                    // Only the server contacted above may deliver the token
                    while (!serverAddress.equals(accepted.getInetAddress()))
                    {
                        System.out.println(
                            "Time: "
                                + new Long(System.currentTimeMillis()).toString()
                                + "<prepareTokenRequest>"
                                + ": "
                                + "Rejected connection from unexpected host: "
                                + accepted.getInetAddress());
                        try
                        {
                            accepted.close();
                        }
                        catch (IOException e)
                        {
                            //Ignore failure to close rejected socket.
                        }
                        // Connections from other hosts are closed and accept is called again, so
                        // only the server's own address can deliver the token.
                        accepted = servSock.accept();
                    }
                    socket = accepted;

                    System.out.println(
                        "Time: "
                            + new Long(System.currentTimeMillis()).toString()
                            + "<prepareTokenRequest>"
                            + ": "
                            + "Connection accepted, server has connected,"
                            + " beginning transfer of Token.");

                    BufferedReader in =
                        new BufferedReader(
                            new InputStreamReader(socket.getInputStream()));
                    //receive Token from Server
                    char[] token = new char[1000];
                    // A single read of up to 1000 chars is taken as the whole token, so a longer
                    // token or one split over several TCP segments is cut short. If the stream
                    // ends at once, read returns -1 and copyValueOf throws, which the catch blocks
                    // below handle.
                    charsread = in.read(token);

                    tokenString = String.copyValueOf(token, 0, charsread);

                    System.out.println(
                        "Time: "
                            + new Long(System.currentTimeMillis()).toString()
                            + "<prepareTokenRequest>"
                            + ": "
                            + "Received Token");

                    //Send Acknowledgement to the Server
                    OutputStream out = null;
                    out = socket.getOutputStream();
                    // The acknowledgement tells the server the token arrived.
                    out.write(ACKNOWLEDGE_STRING.getBytes());

                    System.out.println(
                        "Time: "
                            + new Long(System.currentTimeMillis()).toString()
                            + "<prepareTokenRequest>"
                            + ": "
                            + "Sent Acknowledge Token to the Server : "
                            + ACKNOWLEDGE_STRING);
                    out.close();
                }
                catch (IOException e)
                {
                    System.out.println(
                        "Time: "
                            + new Long(System.currentTimeMillis()).toString()
                            + "<prepareTokenRequest>"
                            + ": "
                            + "Failure : Failed to receive a Connection to the server. Maybe the accept has been canceled during close of the server socket. ");
                    if (e instanceof SocketException)
                    {
                        System.out.println(
                            "Time: "
                                + new Long(System.currentTimeMillis())
                                    .toString()
                                + "<prepareTokenRequest>"
                                + ": SocketException "
                                + e.toString());
                    }
                    //goto finally like if someone has done a break;
                    return;
                }
                catch (Exception e)
                {
                    System.out.println(
                        "Time: "
                            + new Long(System.currentTimeMillis()).toString()
                            + "<prepareTokenRequest>"
                            + ": "
                            + "Failure : "
                            + "Exception during receive or accept: "
                            + e.getClass().getName()
                            + ": "
                            + e);
                    return;
                }
                catch (Throwable t)
                {
                    System.out.println(
                        "Time: "
                            + new Long(System.currentTimeMillis()).toString()
                            + "<prepareTokenRequest>"
                            + ": "
                            + "Failure : "
                            + "Exception during receive or accept: "
                            + t.getClass().getName()
                            + ": "
                            + t);
                    return;
                }
                finally
                {
                    // Both sockets are closed on every path, including the early returns above.
                    cleanUp();
                }
            }
        };
        //start servSock.accept() with a separate Thread
        Thread listener = new Thread(socketRunnable);
        listener.setName("tcpListenerThread");
        listener.start();
    }

    /** See specification in ClientTokenHandler
     * @see ClientTokenHandler#prepareTokenCheck(java.net.URLConnection)
     */
    public void prepareTokenCheck(URLConnection conn)
        throws IOException
    {

        // Succeeds only once the listener thread has stored a token; otherwise the sockets are
        // closed and an IOException fails the request.
        if (tokenString != null)
        {
            conn.setRequestProperty(HTTP_HEADER_ACCESS_TOKEN_VALUE, tokenString);
            cleanUp();
        }
        else
        {

            System.out.println(
                "Time: "
                    + new Long(System.currentTimeMillis()).toString()
                    + "<prepareTokenCheck>"
                    + ": "
                    + "Failure : "
                    + "No Token has been retrieved yet");
            cleanUp();
            throw new IOException();

        }

    }

    /**
     * Can run on both threads, and the closed checks make a second call do nothing. Closing
     * servSock while accept blocks makes accept throw a SocketException, which the listener logs.
     */
    void cleanUp()
    {
        // Close the listen socket and the accepted socket if still open.
        if (servSock != null && !servSock.isClosed())
        {
            try
            {
                System.out.println(
                    "Time: "
                        + new Long(System.currentTimeMillis()).toString()
                        + "<cleanUp>"
                        + ": "
                        + "Socket on port : "
                        + port
                        + " closed");
                servSock.close();
            }
            catch (IOException e)
            {
                //Ignore failure to close listen socket.
            }
        }

        if (socket != null && !socket.isClosed())
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                //Ignore failure to close accepted socket.
            }
        }
    }

}
