/*
 * Exports the recorded samples in BTLE_ServerService.listeEnregistrement to a tab-separated text
 * file in the public Documents folder as an AsyncTask, so the writing runs off the UI thread. The
 * constructor first resolves a timestamped path through getFileStorageDir, but onPreExecute then
 * replaces exportFile with accel.txt or a new temp file, and that is the file doInBackground
 * writes through exportMeasurementsFit. The static nomFichier and repertoire are shared with other
 * code: getFileStorageDir and verifierRepertoire set them, and onPreExecute clears them.
 * onPostExecute only closes the progress dialog.
 */
package com.ixmetia.treadmill.speedtransmitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

///////////////////////////////////////////////////////////////
//
// Création du fichier FIT avec données accéléromètre
//
///////////////////////////////////////////////////////////////
public class SqLiteExport extends AsyncTask<Void, Void, Integer> {

    public static Boolean nePasSauver = false;

    // Dialog
    private final ProgressDialog dialog;
    // Name of exported file
    private File exportFile;

    private File path;

    public static String nomFichier;
    public static String repertoire;


    private final Activity activity;


    /**
     * activity is assigned before getFileStorageDir is called, because that method reads it for
     * the storage directories and the package name.
     */
    public SqLiteExport(Activity activity) throws Exception {
        super();
        this.activity = activity;
        this.dialog = new ProgressDialog(activity);
        exportFile = getFileStorageDir();
    }


    @Override
    protected Integer doInBackground(Void... params) {
        Log.d("SpeedTransmitter", "Dans doInBackground !!");

        try {
            // IOExceptions are caught and logged inside exportMeasurementsFit, so -1 is returned
            // only for other exceptions.
            exportMeasurementsFit();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 1;
    }


    @Override
    protected void onPreExecute() {


        // Runs on the UI thread before doInBackground, and clears the names that getFileStorageDir
        // set during construction.
        nomFichier = "";
        repertoire = "";

        path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS);

        // getExternalStoragePublicDirectory may return null, so the folder is created only when a
        // path came back.
        if(path != null) {
            if(!path.exists()) {
                path.mkdirs();
            }
        }


        // An existing accel.txt is reused and overwritten by the export. Otherwise a new, uniquely
        // named accel_0_<random digits>.txt is created in the same folder. If that creation fails,
        // only a log line is written and exportFile keeps the accel.txt path.
        exportFile = new File(path, "accel.txt");
        if(! exportFile.exists()) {
            try {
                exportFile = File.createTempFile("accel_" + "0" + "_", ".txt", path);
            }
            catch (Exception e) {
                Log.d("Speed Transmitter", "Unable to create file");
            }
        }

    }

    @Override
    protected void onPostExecute(final Integer success) {
        // The dialog is created in the constructor, and isShowing keeps dismiss from acting on one
        // that is not on screen. The result code is not used.
        if (this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }


    ///////////////////////////////////////////////////////////////
    //
    // isExternalStorageWritable
    // Vérification de la possibilité d'écrire sur la carte SD
    //
    ///////////////////////////////////////////////////////////////

    public boolean isExternalStorageWritable() {
        // Only the exact MEDIA_MOUNTED state counts as writable, so MEDIA_MOUNTED_READ_ONLY and
        // every other state give false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }


    ///////////////////////////////////////////////////////////////
    //
    // getFileStorageDir
    // Création du répertoire et du fichier d'enregistrement
    //
    ///////////////////////////////////////////////////////////////

    public File getFileStorageDir() {
        // reussi stays true unless mkdirs is tried and fails, and in that case the method returns
        // null instead of a file.
        Boolean reussi = true;

        Boolean MediaMounted = isExternalStorageWritable();

        Calendar cal=GregorianCalendar.getInstance();
        Date date = new Date(System.currentTimeMillis());
        cal.setTime(date);

        // Création du fichier
        File fichier = null;
        File dossier = null;
        // MONTH is zero-based, hence the +1, and no field is zero-padded. For example, month 3,
        // day 5 at 09:07 gives 35_97 after the year.
        String filename = Integer.toString(cal.get(Calendar.YEAR)) +
                Integer.toString(cal.get(Calendar.MONTH)+1) +
                Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) +
                "_" +
                Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) +
                Integer.toString(cal.get(Calendar.MINUTE)) +
                ".fit";
        // nomFichier holds the same name as filename, and it is the one used by the fallback and
        // folder-creation branches below.
        nomFichier = Integer.toString(cal.get(Calendar.YEAR)) +
                        Integer.toString(cal.get(Calendar.MONTH)+1) +
                        Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) +
                "_" +
                        Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) +
                        Integer.toString(cal.get(Calendar.MINUTE)) +
                        ".fit";

        if(MediaMounted) {

            File[] dirs = ContextCompat.getExternalFilesDirs(activity.getApplicationContext(), null);

            // dirs peut contenir plusieurs répertoires de stockage
            // le premier est toujours celui du téléphone
            // ici, nous utiliserons le 2ème s'il existe

            if ((dirs[dirs.length > 1 ? 1 : 0] != null)
                    && (dirs.length > 0)) {
                // The file goes into a File subfolder of the chosen app-specific directory.
                repertoire = dirs[dirs.length > 1 ? 1 : 0].getAbsolutePath() + File.separator + "File";
                if ((repertoire != null)) {
                    fichier = new File(repertoire, filename);
                    dossier = new File(repertoire);
                }
            }
        } else {
            // Without mounted storage, the path is built by hand as external
            // storage/Android/data/package name, with no File subfolder.
            repertoire = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                    + "data" + File.separator + activity.getPackageName();
            if (repertoire != null) {
                fichier = new File(repertoire, filename);
                dossier = new File(repertoire);
            }
        }

        // dossier is still null only when the chosen entry of dirs was null, and the package
        // folder is then used as a fallback.
        if((dossier == null)) {
            repertoire = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator +
                    "data" + File.separator + activity.getPackageName();
            if(repertoire != null) {
                dossier = new File(repertoire);
                fichier = new File(repertoire, nomFichier);
            }
        }


        // The folder is created only when it is missing. An existing folder leaves fichier as it
        // was built above.
        if ((dossier != null) && (!dossier.exists())) {
            reussi = dossier.mkdirs();
            fichier = new File(repertoire, nomFichier);
        }
        if (repertoire != null) Log.d("FECEasy", "Repertoire sauvegarde : " + repertoire);

        if (reussi)	return fichier;
        return null;
    }


    /**
     * Resolves the same folder as getFileStorageDir, without a file name, and creates it if
     * needed. Returns true when the folder already exists or mkdirs succeeds. As a side effect it
     * sets the static repertoire.
     */
    public static Boolean verifierRepertoire(Activity activity) {
        Boolean reussi = true;
        Boolean media_mounted;
        File dossier = null;

        // The same test as isExternalStorageWritable.
        media_mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if(media_mounted) {
            File[] dirs = ContextCompat.getExternalFilesDirs(activity.getApplicationContext(), null);

            if ((dirs[dirs.length > 1 ? 1 : 0] != null)
                    && (dirs.length > 0)) {
                repertoire = dirs[dirs.length > 1 ? 1 : 0].getAbsolutePath() + File.separator + "File";
                dossier = new File(repertoire);
            }
        } else {
            repertoire = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator
                    + "data" + File.separator + activity.getPackageName();
            if(repertoire != null) dossier = new File(repertoire);
        }

        if((dossier == null)) {
            repertoire = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator +
                    "data" + File.separator + activity.getPackageName();
            if(repertoire != null) dossier = new File(repertoire);
        }


        if ((dossier != null) && (!dossier.exists())) {
            reussi = dossier.mkdirs();
        }

        return reussi;

    }

    ///////////////////////////////////////////////////////////////
    //
    // exportMeasurements
    // Go through the list of measurements and saved them in the
    // choosen file
    //
    ///////////////////////////////////////////////////////////////
    public void exportMeasurementsFit() {

        // false truncates, so an existing accel.txt loses its previous content. The writer is
        // closed even when a write fails.
        try (FileWriter fw = new FileWriter(exportFile,false)) {
            Enregistrement e;

            // Each Enregistrement becomes one line of timestamp, x, y, z and v joined by tabs, for
            // example 1.5, 0.25, -0.5, 9.81 and 10.0. The list is read by index directly from
            // BTLE_ServerService.
            for (int i = 0; i < BTLE_ServerService.listeEnregistrement.size(); i++) {
                e = BTLE_ServerService.listeEnregistrement.get(i);
                fw.write(Float.toString(e.timestamp) + "\t" + Float.toString(e.x) + "\t" + Float.toString(e.y) + "\t" +
                        Float.toString(e.z) + "\t" + Float.toString(e.v) + "\n");
            }
            // The writer is closed before the scan so the media scanner indexes the complete file.
            // The automatic close that follows has no further effect.
            fw.close();
            // Save the path as a string value
            String extStorageDirectory = exportFile.toString();
            // Registers the finished file with the media scanner so other apps can see it. The
            // callback only logs the scanned path and URI.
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
