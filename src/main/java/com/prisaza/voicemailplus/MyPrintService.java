/*
 * Turns each queued print job into a .pdf file and opens the fax screen with it, while offering
 * one printer built from the first fax-capable account. When the system asks for a discovery
 * session, createPrinters rebuilds the printer list and adds it to the one session object the
 * service keeps. That session later removes any printer whose local id matches no current account
 * number. When a job is queued, its document bytes are copied to a timestamped file on external
 * storage. FaxActivity is then started with the job name, file path and file size, and the job is
 * marked complete.
 */
package com.prisaza.voicemailplus;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.widget.Toast;

import com.prisaza.voicemailplus.persistence.FileVMStore;
import com.prisaza.voicemailplus.ui.FaxActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MyPrintService extends PrintService 
{
    final List<PrintJob> jobs = new ArrayList<PrintJob>();
    /**
     * One session instance is created with the service and returned for every discovery request,
     * and each request adds the rebuilt printer list to it again.
     */
    PrinterDiscoverySession pSession=new MyPrinterDiscoverySession();
    /**
     * Replaced by createPrinters on each discovery request; it ends up holding one printer, or
     * none when no account qualifies or building the printer fails.
     */
    List<PrinterInfo> printers;

    @Override
    public void onCreate() 
    {
        super.onCreate();
    }

    @Override
    public PrinterDiscoverySession onCreatePrinterDiscoverySession()
    {
        Log.d("PS", "PDS Start");
        // Once createPrinters returns, printers is a list, empty when no account qualifies, so
        // addPrinters always gets a list.
        createPrinters();
        pSession.addPrinters(printers);
        return pSession;		
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) 
    {
        // Cancellation is not acted on; onPrintJobQueued starts and completes each job within a
        // single call.
        return;
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) 
    {
        // A Looper is prepared only when the thread lacks one, since Looper.prepare throws if
        // called twice on the same thread.
        if ( Looper.myLooper() == null ) Looper.prepare();
        Log.d("PS", "Printjob qued");
        printJob.start();
        PrintDocument pd=printJob.getDocument();
        Log.e("PS", "Job info:"+pd.getInfo().getName()+"/"+pd.getInfo().getPageCount()+"/"+pd.getInfo().getDataSize());
        String file=Environment.getExternalStorageDirectory().getPath()+"/printfax"+System.currentTimeMillis()+".pdf";
        Log.e("PS", "Out: "+file);
        MyPrintService.copy(pd.getData(), file);
        // The size is read from the file on disk after copying, not from copy's return value or
        // the document info, so a short copy passes on the shorter size.
        long filesize=new File(file).length();
        Intent cIntent=new Intent(this, FaxActivity.class);
        cIntent.putExtra("print", pd.getInfo().getName());
        cIntent.putExtra("file", file);
        cIntent.putExtra("size", filesize);
        // NEW_TASK is needed because the activity is started from a Service, which has no activity
        // task of its own.
        cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(cIntent);
        } 
        catch (Exception e1) 
        {
            Log.trace( "PS", e1 );
        }
        // The job is completed whether or not the activity launch succeeded.
        printJob.complete();	
    }

    void createPrinters()
    {
        List<AccountEntry> AccountList = FileVMStore.getAccountEntries(true);
        printers=new ArrayList<PrinterInfo>();
        // With no account, a toast tells the user and the list stays empty, so discovery offers no
        // printer.
        if (AccountList.size() == 0) 
        {
            Log.d("PS", "no Acme accounts?");
            Toast.makeText(this, "You do not have an account capable of sending faxes.  Please refer to the App for more information.", Toast.LENGTH_LONG).show();
            return;
        }
        if ( Looper.myLooper() == null ) Looper.prepare();
        try {
            {
                PrinterId mypid;
                // 600 by 600 dpi is the only resolution offered, and it is the default.
                PrintAttributes.Resolution pres = new PrintAttributes.Resolution("high", "High", 600, 600);
                // Margins are in mils, in left, top, right, bottom order: 2 mils on the left and
                // top, 10 on the right and bottom.
                PrintAttributes.Margins pmar = new PrintAttributes.Margins(2, 2, 10, 10);

                // The local id is the first fax-capable account's number, which onValidatePrinters
                // looks for.
                mypid = generatePrinterId(AccountList.get(0).accountnumber);
                PrinterInfo.Builder bpinfo = new PrinterInfo.Builder(mypid, "Acme Fax", PrinterInfo.STATUS_IDLE);
                bpinfo.setDescription("Acme Fax");
                PrinterCapabilitiesInfo.Builder bpcap = new PrinterCapabilitiesInfo.Builder(mypid);

                bpcap.addMediaSize(PrintAttributes.MediaSize.ISO_A4, true);
                bpcap.addResolution(pres, true);
                // Both color and monochrome are offered, with monochrome as the default.
                bpcap.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);
                bpcap.setMinMargins(pmar);

                PrinterCapabilitiesInfo capabilities = bpcap.build();
                bpinfo.setCapabilities(capabilities);

                PrinterInfo pinfo;
                pinfo = bpinfo.build();
                printers.add(pinfo);
            }
        } catch (Exception e1) {
            Log.trace( "PS", e1 );
        }
    }

    /**
     * Streams the descriptor into dst in 1024-byte chunks and returns true only when the bytes
     * written equal the descriptor's stat size. getStatSize gives -1 for a descriptor that is not
     * a regular file, so such a source returns false even after a full copy. Any exception is
     * logged and gives false, and the finally block closes whichever streams were opened.
     */
    static boolean copy(ParcelFileDescriptor srcfd, String dst) 
    {
        InputStream in = null;
        OutputStream out = null;
        int len;
        int tot=0;
        try 
        {
            in = new FileInputStream ( srcfd.getFileDescriptor() );
            out = new FileOutputStream(dst);

            // Copy the bits from instream to outstream
            byte[] buf = new byte[1024];

            // read returns -1 at end of stream; a return of 0 would also end the loop.
            while ((len = in.read(buf)) > 0) 
            {
                tot+=len;
                out.write(buf, 0, len);
            }
            Log.e("PS", "len in:"+srcfd.getStatSize()+"/out:"+tot);
            in.close();
            out.close();
            if(tot==srcfd.getStatSize()) return true;
        } 
        catch (Exception e1) 
        {
            Log.trace( "PS", e1 );
        }
        finally
        {
            try { if (in != null) in.close(); } catch (Exception e2) { }
            try { if (out != null) out.close(); } catch (Exception e2) { }
        }
        return false;
    }

    static class MyPrinterDiscoverySession extends PrinterDiscoverySession
    {
        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) 
        {
            Log.d("PS", "onStartpds");
        }

        @Override
        public void onStopPrinterDiscovery() 
        {
            Log.d("PS", "onstoppds");
        }

        /**
         * Rereads the account list on each call and removes, one id at a time, every requested
         * printer whose local id equals no account number; matching ids are left alone. For
         * example, with ids for accounts A and B and only A stored, only B is removed.
         */
        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) 
        {
            Log.e("PS", "Validate");
            if(printerIds.isEmpty()) return;
            List<PrinterId> pid;
            int a;
            boolean found;
            List<AccountEntry> AccountList = FileVMStore.getAccountEntries(true);
            for(PrinterId p:printerIds)
            {
                found=false;
                for(a=0;a<AccountList.size();a++)
                {
                    if(AccountList.get(a).accountnumber.equals(p.getLocalId()))
                    {
                        found=true;
                        break;
                    }
                }
                pid=new ArrayList<PrinterId>();
                pid.add(p);
                if(found==false)
                {
                    Log.e("PS", "Removing bad printer: "+p.getLocalId());
                    this.removePrinters(pid);
                }
            }
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) 
        {
            Log.d("PS", "PDS Start state track");
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) 
        {
            Log.d("PS", "PDS stop state");
        }

        @Override
        public void onDestroy() 
        {
            Log.d("PS", "PDS ondestroy");
        }
    }
}
