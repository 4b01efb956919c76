/*
 * Writes the accelerometer samples in BTLE_ServerService.donneesb to a tab-separated text file in
 * the public Documents folder as an AsyncTask, with each time made relative to the first sample.
 * onPreExecute picks the file and puts the cadence given to the constructor into a new file's
 * name. doInBackground then writes the file through exportMeasurementsFit. There is no progress
 * dialog, and onPostExecute does nothing.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

///////////////////////////////////////////////////////////////
//
// Création du fichier avec données accéléromètre
//
///////////////////////////////////////////////////////////////
public class SqLiteExport2 extends AsyncTask<Void, Void, Integer> {

    public static Boolean nePasSauver = false;

    // Name of exported file
    private File exportFile;

    private File path;


    public int cadence;

    public static String nomFichier;
    public static String repertoire;



    /**
     * cadence has to be set here, before execute, because onPreExecute reads it when naming a new
     * file.
     */
    public SqLiteExport2(int cad) throws Exception {
        super();
        this.cadence = cad;

    }


    @Override
    protected Integer doInBackground(Void... params) {
        Log.d("SpeedTransmitter", "Dans doInBackground !!");

        try {
            exportMeasurementsFit();
        } catch (Exception e) {
            e.printStackTrace();
            // IOExceptions are handled inside exportMeasurementsFit, so -1 only reports other
            // exceptions.
            return -1;
        }
        return 1;
    }


    @Override
    protected void onPreExecute() {


        nomFichier = "";
        repertoire = "";

        path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS);

        if(path != null) {
            if(!path.exists()) {
                path.mkdirs();
            }
        }


        // An existing accel.txt is overwritten. Otherwise a new file named accel_<cadence>_<random
        // digits>.txt is created, for example accel_170_ followed by digits for cadence 170. On
        // failure, exportFile keeps the accel.txt path.
        exportFile = new File(path, "accel.txt");
        if(! exportFile.exists()) {
            try {
                exportFile = File.createTempFile("accel_" + Integer.toString(cadence) + "_", ".txt", path);
            }
            catch (Exception e) {
                Log.d("Speed Transmitter", "Unable to create file");
            }
        }

    }

    @Override
    protected void onPostExecute(final Integer success) {

    }


    ///////////////////////////////////////////////////////////////
    //
    // exportMeasurements
    // Go through the list of measurements and saved them in the
    // choosen file
    //
    ///////////////////////////////////////////////////////////////
    public void exportMeasurementsFit() {

        try {
            FileWriter fw = new FileWriter(exportFile,false);
            Vecteur3 e;
            long tinit = 0;

            for (int i = 0; i < BTLE_ServerService.donneesb.size(); i++) {
                e = BTLE_ServerService.donneesb.get(i);
                // The first sample's timestamp becomes time zero. The long division to whole
                // milliseconds happens before the float division, so sub-millisecond parts are
                // dropped: a gap of 1,234,567,890 ns gives 1234 ms, which is written as 1.234 s.
                if(i == 0) tinit = e.timestamp;
                // Temps relatif en secondes (timestamp en nanosecondes)
                fw.write(Float.toString((e.timestamp - tinit)/1000000/1000.0F) + "\t" + Float.toString(e.x) + "\t" +
                        Float.toString(e.y) + "\t" +
                        Float.toString(e.z) + "\n");
            }

            // The writer is closed before the scan so the scanner sees the full file. The scan
            // callback only logs.
            fw.close();
            // Save the path as a string value
            String extStorageDirectory = exportFile.toString();
            MediaScannerConnection.scanFile(BTLE_ServerService.activity,
                    new String[] {extStorageDirectory}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        }
        catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + exportFile, e);
        }
    }

}
