/*
 * Captures 16-bit mono microphone audio on its own thread and writes the raw samples,
 * byte-swapped, to a file. run blocks on mutex until setRecording(true) wakes it, and only then
 * reads fileName, so setFileName must come first; with no file set, run ends at once. While
 * isRecording holds, the thread reads and writes samples, or while isPaused is set it polls every
 * 250 ms instead. setRecording(false) ends the loop, after which the recorder and the file are
 * closed. The error flag tells callers whether creating the file, opening the recorder or writing
 * a sample failed.
 */
package com.prisaza.voicemailplus;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Recorder implements Runnable 
{
    /**
     * Lock and wait/notify object shared by run and the setters; run waits on it for the start
     * signal and during pauses.
     */
    private final Object mutex;
    File fileName;
    volatile boolean isRecording;
    volatile boolean isPaused;
    int frequency = 8000;
    int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    /**
     * Reset to false at each start of run and set when a file, recorder or write step fails.
     */
    public volatile boolean error;
    
    public Recorder() 
    {
    	mutex = new Object();
    	setPaused(false);
    }

    @Override
    public void run() 
    {
    	int bufferSize;
        int bufferRead;
        short[] tempBuffer;
        error=false;
       
        synchronized(mutex) 
        {
        	// The loop guards against spurious wake-ups; an interrupt breaks out with isRecording
        	// still false, so the record loop below does not run.
        	while(isRecording==false)
        	{
        		try {
					mutex.wait();
				} catch (Exception e) {
		        	break;
				}
        	}
        }
        	
    	if(fileName==null)
    	{
    		isRecording=false;
    		return;
    	}
    	
        // Any earlier file is deleted so each run writes into an empty file.
        if ( fileName.exists() ) fileName.delete();
        try {
            fileName.createNewFile();
        } catch (Exception e1) {
        	error=true;
        	isRecording=false;
            Log.trace("REC", e1);
            return;
        }
        int idxBuffer;
        BufferedOutputStream bufferedStreamInstance;
        try {
            bufferedStreamInstance = new BufferedOutputStream(new FileOutputStream(fileName));

        } catch (Exception e) {
        	error=true;
        	isRecording=false;
            Log.trace("REC", e);
            return;
        }

        DataOutput dataOutputStreamInstance = new DataOutputStream(bufferedStreamInstance);

        // Raising priority keeps reads close behind the recorder's capture.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);

        AudioRecord recordInstance;
        try {
            recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (Exception e) {
        	error=true;
        	isRecording=false;
            Log.trace("REC", e);
            try {
                bufferedStreamInstance.close();
            } catch (IOException ignored) {
            }
            return;
        }
        
        // If the recorder did not initialize, it is released and another one is built at 8000 Hz.
        if (AudioRecord.STATE_INITIALIZED != recordInstance.getState()) 
        {
            recordInstance.release();
            recordInstance=null;
            frequency = 8000;
            bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
            recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }
        
        // Small minimums are raised so each read asks for up to 8192 samples, and tempBuffer is
        // sized to match.
        if(bufferSize<8192)
        	bufferSize=8192;

        tempBuffer = new short[bufferSize];
        
        Log.i("Record_FVMP", "buffersize "+bufferSize);
        try {
            recordInstance.startRecording();
        } catch (Exception e2) {
        	error=true;
        	isRecording=false;
            recordInstance.release();
            Log.trace("REC", e2);
            try {
                bufferedStreamInstance.close();
            } catch (IOException ignored) {
            }
            return;
        }
        
        recordLoop:
        while (isRecording) 
        {
            if (isPaused) 
            {
                synchronized(mutex) 
                {
                    try {
                        mutex.wait(250);
                    } catch (Exception e) {
                        break;
                    }
                }
            } else {
                bufferRead = recordInstance.read(tempBuffer, 0, bufferSize);
                // -3 and -2 are AudioRecord.ERROR_INVALID_OPERATION and ERROR_BAD_VALUE; a read of
                // 0 just loops again.
                if (bufferRead == -3 || bufferRead == -2) break;
                
                // Swap byte order of each sample before writing
                for (idxBuffer = 0; idxBuffer < bufferRead; idxBuffer++) 
                {
                    try {
                        // For the sample 0x1234 the swapped value is 0x3412, and writeShort writes
                        // its high byte first, so the file gets 0x34 then 0x12, the little-endian
                        // order of the original sample.
                        dataOutputStreamInstance.writeShort((short)(((tempBuffer[idxBuffer] >> 8) & 0xff) + ((tempBuffer[idxBuffer] << 8) & 0xff00)));
                    } catch (Exception e) {
                    	error=true;
                        Log.trace("REC", e);
                        // The labelled break leaves both loops at once, so the cleanup below still
                        // runs after a write failure.
                        break recordLoop;
                    }
                }
            }
        }
        // Cleared here so that isRecording() also reports false when the loop ended on a read
        // error or write failure.
        isRecording=false;
        try {
            recordInstance.stop();
            bufferedStreamInstance.close();
        } catch (Exception e) {
            Log.trace("REC", e);
        }
        recordInstance.release();
        Log.i("REC", "record complete");
    }

    /**
     * Must be called before setRecording(true), since run reads fileName once, right after its
     * start wait.
     */
    public void setFileName( File fName ) 
    {
    	fileName = fName;
    }

    /**
     * Only true notifies, waking run from its start wait; false is seen by the record loop on its
     * next pass, after the current read returns.
     */
    public void setRecording(boolean recording) 
    {
        synchronized (mutex) 
        {
            isRecording = recording;
            if (isRecording) mutex.notifyAll();
        }
    }
    
    public boolean isRecording() 
    {
        synchronized (mutex) 
        {
            return isRecording;
        }
    }

    /**
     * While paused, run stops reading but keeps the recorder open, checking the flag again every
     * 250 ms.
     */
    void setPaused(boolean setisPaused) 
    {
        synchronized (mutex) 
        {
            isPaused = setisPaused;
        }
    }
}
