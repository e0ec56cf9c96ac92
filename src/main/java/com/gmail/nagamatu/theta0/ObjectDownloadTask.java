/*
 * Fetches one camera object on a background thread by sending a PTP-IP command and collecting the
 * data phase of the reply. It then saves the bytes through the application and passes the saved
 * path to the viewer. The three AsyncTask callbacks only cast their arguments and forward them to
 * downloadObject, updateProgress and onDownloadFinished. Progress is published as a whole
 * percentage while chunks arrive. Commands are serialized by the connection's static lock.
 */
package com.gmail.nagamatu.theta0;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ObjectDownloadTask extends AsyncTask {

    final ObjectDownloadFragment fragment;
    private ThetaApplication app;
    private PtpipConnection connection;
    private int objectHandle;

    public ObjectDownloadTask(ObjectDownloadFragment objectdownloadfragment, ThetaApplication thetaapplication) {
        super();
        fragment = objectdownloadfragment;
        app = thetaapplication;
    }

    // Reads an optional data phase (start packet 9, data packets 10/12) followed by the response packet 7
    private Packet receiveResponse() throws IOException {
        ByteBuffer bytebuffer = null;
        byte data[] = null;
        Socket socket = connection.getCommandSocket();
        Packet response = connection.readPacket(socket);
        // Type 9 opens a data phase, and its payload gives the transaction id and the total byte
        // count to collect.
        if (response.type == 9) {
            int transactionId = response.payload.getInt();
            int total = response.payload.getInt();
            if (total < 0) {
                throw new IOException((new StringBuilder()).append("PTPIP_Wait_Cmd_Response: bad data length: ").append(total).toString());
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int offset = 0;
            do {
                // The loop runs until exactly total bytes have been gathered; a total of 0 goes
                // straight to reading the response packet.
                if (offset >= total) {
                    break;
                }
                // The percentage is computed in long arithmetic so that offset * 100 cannot
                // overflow int: for example, offset 30,000,000 of total 40,000,000 gives
                // 3,000,000,000 / 40,000,000 = 75.
                publishProgress(new Integer[] {
                    (int) ((offset * 100L) / total)
                });
                isCancelled();
                Packet chunk = connection.readPacket(socket);
                if (chunk.type != 10 && chunk.type != 12) {
                    throw new IOException((new StringBuilder()).append("PTPIP_Wait_Cmd_Response: bad response command: ").append(chunk.type).toString());
                }
                // Each chunk must carry the transaction id from the start packet, and the rest of
                // its payload is object data.
                if (chunk.payload.getInt() != transactionId) {
                    throw new IOException("PTPIP_Wait_Cmd_Response: bad transaction id");
                }
                int length = chunk.payload.remaining();
                // A chunk that would push the collected size past the declared total is rejected,
                // so the buffer never grows beyond that total.
                if (length > total - offset) {
                    throw new IOException("PTPIP_Wait_Cmd_Response: data exceeds declared length");
                }
                byte part[] = new byte[length];
                chunk.payload.get(part);
                buffer.write(part, 0, length);
                offset += length;
            } while (true);
            // The response packet still follows the data phase and is read here.
            response = connection.readPacket(socket);
            data = buffer.toByteArray();
            bytebuffer = ByteBuffer.wrap(data);
            bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        if (response.type != 7) {
            throw new IOException((new StringBuilder()).append("PTPIP_Wait_Cmd_Response: bad result non 7: ").append(response.type).toString());
        } else {
            // The response payload starts with a 16-bit response code followed by the transaction
            // id; both values are only logged.
            short responseCode = response.payload.getShort();
            int responseTransactionId = response.payload.getInt();
            Log.d("ThetaZero", (new StringBuilder()).append("PTPIP_Wait_Cmd_Response: ").append(String.format("0x%X", new Object[] {
                Integer.valueOf(responseTransactionId)
            })).append(" ").append(String.format("0x%04X", new Object[] {
                Integer.valueOf(responseCode)
            })).append(" ").append(data != null ? data.length : 0).append(" ").append(response.payload.remaining()).toString());
            // Returns the remaining response payload together with the data buffer, which stays
            // null when there was no data phase.
            return new Packet(1, response.payload, bytebuffer);
        }
    }

    public Packet sendCommand(int code, ByteBuffer bytebuffer, int params[])
    {
        // The lock is held across both send and receive, so no other command's packets can
        // interleave on the command socket; finally releases it even on failure.
        PtpipConnection.lockCommands();
        Packet packet;
        try
        {
            connection.sendCommand(code, bytebuffer, params);
            packet = receiveResponse();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // Any I/O or protocol error yields null, which fetchObjectBytes treats as no data.
            packet = null;
        }
        finally
        {
            PtpipConnection.unlockCommands();
        }
        return packet;
    }

    protected String downloadObject(Integer handles[]) {
        String path = null;
        objectHandle = handles[0].intValue();
        Log.d("ThetaZero", (new StringBuilder()).append("ObjectDownloadFragment#doInBackground: ").append(objectHandle).toString());
        try {
            connection = app.getConnection();
            // Nothing is saved when the fetch produced no data, and the path then stays null.
            byte data[] = fetchObjectBytes(objectHandle);
            if (data != null) {
                path = app.saveObject(objectHandle, data);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return path;
    }

    protected void onDownloadFinished(String path) {
        Log.d("ThetaZero", (new StringBuilder()).append("ObjectDownloadFragment#onPostExecute: ").append(String.format("0x%08x", new Object[] {
            Integer.valueOf(objectHandle)
        })).append(": ").append(path).toString());
        // A null path means the download or the save failed; the bar, viewer and listener are then
        // skipped, but the dialog is still dismissed.
        if (path != null) {
            fragment.progressBar.setVisibility(View.GONE);
            ObjectDownloadFragment.openInGallery(fragment.getActivity(), app, path);
            CaptureListener captureListener = fragment.listener;
            if (captureListener != null) {
                captureListener.onObjectDownloaded(objectHandle);
            }
        }
        fragment.dismiss();
    }

    // 4105 (0x1009) is the PTP GetObject operation
    public byte[] fetchObjectBytes(int handle)
    {
        Packet packet = sendCommand(4105, null, (new int[] {
            handle
        }));
        if(packet != null && packet.data != null)
            return packet.data.array();
        else
            return null;
    }

    protected void updateProgress(Integer progress[]) {
        // The bar is only updated, and a log line only written, when the percentage differs from
        // the bar's current value.
        if (fragment.progressBar.getProgress() != progress[0].intValue()) {
            Log.d("ThetaZero", (new StringBuilder()).append("ObjectDownloadFragment#onProgressUpdate: ").append(progress[0]).toString());
            fragment.progressBar.setProgress(progress[0].intValue());
        }
    }

    protected Object doInBackground(Object params[])
    {
        return downloadObject((Integer[])params);
    }

    protected void onPostExecute(Object obj)
    {
        onDownloadFinished((String)obj);
    }

    protected void onProgressUpdate(Object values[])
    {
        updateProgress((Integer[])values);
    }
}
