/*
 * Runs an RFCOMM server on a daemon thread for the controller. For each connection it writes the
 * key config stream and reads one 14-byte reply. If the reply flags the stream as not received, it
 * writes the stream once more, then closes the connection and posts a copy of the reply to the
 * handler. setKeyConfigStream must supply the stream before a device connects. The server socket
 * is re-created whenever accept fails, until close() clears mContinue and closes the sockets,
 * which also unblocks a waiting accept().
 */
package com.pelrelio.btsdc.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BtThread extends Thread
{
    public static final String TAG = "BtThread";
    
    public static final String ACECAD_OUI = "00:1B:58";
    public static final String PRODUCT_NAME = "ACECAD SD1 Controller";
    /**
     * The first nine characters of the product name, used elsewhere to recognise devices by name.
     */
    public static final String DEVICE_NAME_PREFIX = PRODUCT_NAME.substring(0, 9);
    
    /**
     * The service UUID registered in the SDP record; devices find and connect to this server by
     * it.
     */
    private static final String SDP_UUID = "0000ACAD-0000-1000-8000-00805F9B34FB";
    
    /**
     * Volatile because close() clears it from another thread while run() reads it.
     */
    private volatile boolean mContinue;
    private final BluetoothAdapter mBtAdapter;
    private final Handler mHandler;
    private BluetoothServerSocket mBtServSocket;
    private BluetoothSocket mBtSocket;
    private final String mServiceName;
    private byte[] mKeyConfigStream;
    private byte[] mRecvBuffer;
    
    public BtThread(String serviceName, Handler.Callback callback)
    {
        Log.i(TAG, "new Thread");
        mServiceName = serviceName;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Handler(callback) binds to the Looper of the thread running this constructor. That
        // thread therefore needs a Looper, and the callback runs on it rather than on this thread.
        mHandler = new Handler(callback);
        // As a daemon, this thread alone does not keep the VM from exiting.
        setDaemon(true);
        mContinue = true;
        // Sized for one reply frame; the same array is reused for each read, and the handler gets
        // a copy of it.
        mRecvBuffer = new byte[14];
    }
    
    public void setKeyConfigStream(byte[] keyConfigStream)
    {
        // Stored by reference and read on each connection, so a new array takes effect from the
        // next accepted connection. The stream needs at least 13 bytes, since the log in run()
        // reads indexes 0 to 12.
        mKeyConfigStream = keyConfigStream;
    }
    
    @Override
    public void run()
    {
        while(mContinue)
        {
            try
            {
                // A failure here ends the thread at once through return, and nothing retries the
                // listen.
                mBtServSocket = mBtAdapter.
                    listenUsingRfcommWithServiceRecord(mServiceName, UUID.fromString(SDP_UUID));
                Log.i(TAG, "mBtServSocket is listening");
            }
            catch (IOException e)
            {
                Log.e(TAG, "mBtAdapter.listenUsingRfcommWithServiceRecord() " + e.getMessage());
                return;
            }
    
            while(true)
            {
                try
                {
                    // Blocks until a device connects. When close() closes the server socket, this
                    // throws, which leaves the inner loop.
                    mBtSocket = mBtServSocket.accept();
                    Log.i(TAG, "mBtServSocket.accept() get a connected BtSocket");
                }
                catch(IOException ioe)
                {
                    Log.w(TAG, "mBtServSocket.accept() " + ioe.getMessage());
                    break;
                }
        
                OutputStream os;
                try
                {
                    os = mBtSocket.getOutputStream();
                    os.write(mKeyConfigStream);
                    
                    Log.d(TAG, String.format("%s[%h][%h][%h][%h][%h][%h][%h]%c",
                            new String(mKeyConfigStream, 0, 5),
                            mKeyConfigStream[5],
                            mKeyConfigStream[6],
                            mKeyConfigStream[7],
                            mKeyConfigStream[8],
                            mKeyConfigStream[9],
                            mKeyConfigStream[10],
                            mKeyConfigStream[11],
                            mKeyConfigStream[12]));
                }
                catch (IOException ioe)
                {
                    Log.w(TAG, "OutputStream.write() " + ioe.getMessage());
                    break;
                }
        
                InputStream is;
                try
                {
                    is = mBtSocket.getInputStream();
                    // A single read is taken, so a reply split across packets gives len below 14
                    // and is not handed on.
                    int len = is.read(mRecvBuffer);
                    
                    // A full reply with 'N' at index 12 means SD1 did not
                    // get the KeyConfigStream, so send it once more.
                    if (len >= 14 && mRecvBuffer[12] == 'N')
                    {
                        Log.d(TAG, "SD1 lost the KeyConfig, send again!");
                        os.write(mKeyConfigStream);
                    }
                    
                    mBtSocket.close();	// Close anyway
                    mBtSocket = null;

                    Log.d(TAG, "read key = " + new String(mRecvBuffer));

                    // Only a full reply is handed on; a short read leaves an earlier reply's bytes.
                    if (len >= 14)
                    {
                        Message msg = mHandler.obtainMessage();
                        msg.obj = mRecvBuffer.clone();
                        mHandler.sendMessage(msg);
                    }
                }
                catch(IOException ioe)
                {
                    Log.w(TAG, "InputStream.read() " + ioe.getMessage());
                    break;
                }
            }
            
            // A failed write or read leaves the connected socket open; it is closed here.
            if (null != mBtSocket)
            {
                try
                {
                    mBtSocket.close();
                }
                catch (IOException e)
                {
                    Log.e(TAG, "mBtSocket.close() " + e.getMessage());
                }
                mBtSocket = null;
            }
            
            assert null != mBtServSocket : Log.e(TAG, "mBtServSocket is NULL");
            
            try
            {
                // After the server socket is closed, the outer loop listens again unless close()
                // has cleared mContinue.
                mBtServSocket.close();
                mBtServSocket = null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    public void close()
    {
        // The flag is cleared first, so once the closes below make accept() or the socket I/O
        // throw, the outer loop in run() ends instead of listening again.
        mContinue = false;
        
        if (null != mBtServSocket)
        {
            try
            {
                mBtServSocket.close();
                Log.i(TAG, "mBtServSocket.close() done");
            }
            catch (IOException e)
            {
                Log.e(TAG, "mBtServSocket.close() " + e.getMessage());
            }
        }
        
        // Closing the connected socket makes a blocked read or write in run() fail, so run() can
        // reach its exit.
        if (null != mBtSocket)
        {
            try
            {
                mBtSocket.close();
                Log.i(TAG, "mBtSocket.close() done");
            }
            catch (IOException e)
            {
                Log.e(TAG, "mBtSocket.close() " + e.getMessage());
            }
        }
    }
}
