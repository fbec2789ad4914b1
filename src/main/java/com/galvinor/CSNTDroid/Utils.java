/*
 * Static helpers for the data pack zip file and its database, kept under a fixed folder on
 * external storage. They read entries from the zip, copy the database out once, read a version
 * number, and delete both files. They also decode images from zip entries, overwriting each one's
 * first eight bytes before decoding. Other helpers read streams into strings or byte arrays,
 * reverse a byte masking, and compute bitmap sample sizes. No state is shared between calls.
 */
package com.galvinor.CSNTDroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {

	
	public static String convertStreamToString(java.io.InputStream is) {
		// The \A delimiter matches only the start of input, so the single token is the whole
		// stream; an empty stream makes next() throw NoSuchElementException.
		Scanner s = new Scanner(is).useDelimiter("\\A");
		  return s.next();
	}
	
	public static String unXorArray(byte[] array) throws UnsupportedEncodingException {
		 // Changes the caller's array in place. XOR with the same mask undoes itself, so a second
		 // call on the same bytes restores them.
		 for(int i = 0; i < array.length; i++ ) {
			 array[i] ^= 1<<7 | 1<<2 | 1<<0;
		 }
		 
		 // The bytes are read as UTF-8 after unmasking.
		 return new String(array, "UTF8");
	}
	
	
	// method for deleting the data pack and the database file
	public static int deleteDBAndDatafile () {
	    String dataDir = Environment.getExternalStorageDirectory() + "/" + ConfigSettings.BASE_DIR;
    	
    	// delete the data pack
    	File f1 = new File(dataDir + "/" + ConfigSettings.DATA_ZIP_FILE_NAME);
    	// The zip's deletion result does not affect the return value.
    	if(f1.exists()) {
    		if(f1.delete()) {
                Log.i("Datapack deleted!", "Database was deleted");
    		}
    	}
    	
    	//izdzesam otril db failu
    	f1 = new File(dataDir + "/" + ConfigSettings.DB_FILE_NAME);
    	// Returns 1 only when the database file existed and was deleted; otherwise 0, even if the
    	// zip was removed.
    	if(f1.exists()) {
    		if(f1.delete()) {
                Log.i("Database deleted!", "Database was deleted");
                return 1;
    		}
    	}
    		    	
    	return 0;
	}
	
	
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
            // Raw height and width of image
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            // Images within both bounds keep a size of 1, meaning full resolution.
            if (height > reqHeight || width > reqWidth) {

                // Calculate ratios of height and width to requested height and width
                int heightRatio = Math.round((float) height / (float) reqHeight);
                // The smaller ratio wins. For 2000x1500 with a 500x500 request: height gives
                // round(3.0) = 3, width gives round(4.0) = 4, so 3 is returned.
                int widthRatio = Math.round((float) width / (float) reqWidth);
                

                // Choose the smallest ratio as inSampleSize value
                inSampleSize = heightRatio <widthRatio ? heightRatio : widthRatio;
                
            }

            return inSampleSize;
        }
	
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] bytearray, int length, int res_id,
            int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass only fills outWidth and outHeight without allocating pixels, which
        // calculateInSampleSize needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytearray, 0, length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds must be reset first, or this second pass would again return no
        // bitmap.
        return BitmapFactory.decodeByteArray(bytearray, 0, length, options);
    }
	
   public static Bitmap ExtractImage(String imageName) {
	   
	   String dataDir = Environment.getExternalStorageDirectory() + "/" + ConfigSettings.BASE_DIR;
	   Bitmap bitmap = null;
	   
	   // Closing the zip file also closes the entry stream.
	   try (ZipFile zipFile = new ZipFile(dataDir + "/" + ConfigSettings.DATA_ZIP_FILE_NAME)) {
		   
		   // A missing entry or an IOException leaves the result null.
		   ZipEntry entry = zipFile.getEntry(imageName);
		   if(entry != null ) {
	
				InputStream stream = zipFile.getInputStream(entry);
			
				byte[] bytearray = getArrayFromStream(stream);
				// The bytes must be patched before decoding, since the decoder reads the first
				// eight bytes.
				Utils.FixPNGHeader(bytearray);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;			       
				BitmapFactory.decodeByteArray(bytearray, 0, (int)entry.getSize(), options);
				
				bitmap = BitmapFactory
						.decodeByteArray(bytearray, 0,
								(int)entry.getSize());
				stream.close();
			}
			
		} catch (IOException e) {
			Log.e("ERROR", e.getMessage());
		}
	   
	   return bitmap;
	   
   }
   
   /**
    * Overwrites the first eight bytes of the given array in place with a fixed sequence; arrays
    * shorter than eight bytes throw ArrayIndexOutOfBoundsException.
    */
   public static void FixPNGHeader(byte[] bytearray) {
		
		//PNG bytu parkertesana notiek sadala dalas tadel nepieciesama pareizu bytu salikšana priekš PNG headeri
		
	   //converting int array to byte array
	    int[] iA = new int[8];
	    iA[0]=137;
	    iA[1]=80;
	    iA[2]=78;
	    iA[3]=71;
	    iA[4]=13;
	    iA[5]=10;
	    iA[6]=26;
	    iA[7]=10;

	    byte[] bA = new byte[iA.length];
	    // Casting narrows each int to a byte, so values above 127 wrap to negative byte values
	    // with the same bit pattern.
	    for (int i = 0 ; i < bA.length ; i++) {
	        bA[i] = (byte) iA[i];
	    }
	 
		//Add PNG header
		bytearray[0] = bA[0];
		bytearray[1] = bA[1];
		bytearray[2] = bA[2];
		bytearray[3] = bA[3];
		bytearray[4] = bA[4];
		bytearray[5] = bA[5];
		bytearray[6] = bA[6];
		bytearray[7] = bA[7];
	}
   
	public static byte[] getArrayFromStream(InputStream is) throws IOException {
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		//read content into buffer from input stream
		byte[] data = new byte[16384];
		
		int nRead;
		
		// Reads 16 KB chunks until end of stream, keeping only the nRead bytes of each; the stream
		// is left open for the caller.
		while ((nRead = is.read(data, 0, data.length)) != -1) {
		  buffer.write(data, 0, nRead);
		}
		buffer.flush();
		//create array from buffer
		return buffer.toByteArray();

	}
	
	
	public static void ExtractDatabaseFile() {
	
 		String dataDir = Environment.getExternalStorageDirectory() + "/" + ConfigSettings.BASE_DIR;
 		
 		   // Copies the database out only when it is absent, so an existing file is never
 		   // overwritten.
 		   if(!(new File(dataDir + "/" + ConfigSettings.DB_FILE_NAME).exists())) {
	 	 		try (ZipFile zipFile = new ZipFile(dataDir + "/" + ConfigSettings.DATA_ZIP_FILE_NAME)) {
					
					// A zip without this entry writes nothing and throws nothing.
					ZipEntry entry = zipFile.getEntry("dte");
				
					if (entry != null) {
						// extract file if not extracted already
		
						File createExportFile = new File(dataDir + "/" + ConfigSettings.DB_FILE_NAME);
						InputStream stream = zipFile.getInputStream(entry);
						
						 if(!createExportFile.exists()) {			
						
					            byte buffer[] = new byte[4096];
					            FileOutputStream fos;
					            BufferedOutputStream dest;
					            
					            fos = new FileOutputStream(createExportFile);
					            dest = new BufferedOutputStream(fos, 4096);
					            int count;
	
					            // Copies in 4 KB blocks through a buffered stream; flush before
					            // close makes sure the last partial block reaches the file.
					            while ((count = stream.read(buffer, 0, 4096)) != -1) {
					                dest.write(buffer, 0, count);
					            }
					            
					            dest.flush();
		        				dest.close();
						 }	
						stream.close();
					}
					
					
				} catch (IOException e) {
					Log.e("ERROR", e.getMessage());
					// A copy cut short is removed, so that the next call extracts it again.
					new File(dataDir + "/" + ConfigSettings.DB_FILE_NAME).delete();
				}
 		   }
	}
	
	
	public static String getStringFromStream(InputStream stream) throws IOException {
		
	    DataInputStream dis = new DataInputStream(stream);
	    BufferedReader br = new BufferedReader(new InputStreamReader(dis));
	    // Returns only the first line, or null for an empty stream, and closes the given stream
	    // afterward.
	    String strLine = br.readLine();
	    stream.close();
	    
	    return strLine;
	}	
	
	public static int CheckDataZipFileAndReturnVersion() {
		int versionNr = 0;

		String dataDir = Environment.getExternalStorageDirectory() + "/" + ConfigSettings.BASE_DIR;
		
		// Every failure, including a missing zip, an empty file or a non-numeric value, is caught
		// and gives 0.
		try (ZipFile zipFile = new ZipFile(dataDir + "/" + ConfigSettings.DATA_ZIP_FILE_NAME)) {
		
			ZipEntry entry = zipFile
					.getEntry("version.txt");
			if (entry != null) {
		
				InputStream stream = zipFile.getInputStream(entry);
				DataInputStream dis = new DataInputStream(stream);
			    BufferedReader br = new BufferedReader(new InputStreamReader(dis));
			    String strLine = br.readLine();
			    stream.close();
			    
			    // parse "VERSION:<number>" line
			    String[] strs = strLine.split(":");
			    // Only the part after the first colon is parsed: "VERSION:12" gives 12, while a
			    // line with another key leaves 0.
			    if(strs[0].equals("VERSION")) {
			    	versionNr = Integer.parseInt(strs[1]);
			    }		    
			} 	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// 0 also means the zip has no version entry.
		return versionNr;
	}
	
	public enum VERSION_FILE_PARAMS{
		VERSION,
		APP_VERSION,
		DATE
	}
}
