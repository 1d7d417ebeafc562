/*
 * Provides static file and hashing helpers: MD5 hex digests of strings, byte arrays and whole
 * files, stream and file copying, a copy-then-delete rename, and lookup of a resource path under
 * the game directory by its MD5 name. MD5Encryption and md5 each build their own MessageDigest,
 * while getMD5String and getFileMD5String share the static messagedigest and format through
 * bufferToHex and appendHexPair. renameFileTo relies on the path-based copyFile, and
 * GetFileResource relies on md5 plus the game directory from Aegis.activity_instance. Most helpers
 * report failure by logging and returning false, null or an empty string rather than throwing.
 */
package com.tencent.dbdj.baidu.duoku;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class AegisUtils {
    /**
     * Shared by getMD5String and getFileMD5String; digest() resets it after each use, so each call
     * starts from a clean state. If MD5 is unavailable it stays null: getFileMD5String then
     * catches the error and returns null, while getMD5String lets it propagate.
     */
    private static MessageDigest messagedigest;
    private static final int COPY_BUFFER_SIZE = 4 * 1024;

    /**
     * Indexed by a nibble value 0..15, which gives lowercase hex.
     */
    private static char[] hexDigits =
        {'0', '1', '2', '3', '4', '5', '6', '7',
         '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    static {
        try {
            messagedigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks first for a file named md5(_path) inside the game directory, then for _path itself,
     * and returns null when neither exists. For example "a/b.png" is first tried as the game
     * directory plus a 32-character hex name. The directory comes from Aegis.activity_instance,
     * which must already be set.
     */
    public static File GetFileResource(String _path) {
    	String filename = md5(_path);
    	File file = new File(Aegis.activity_instance.GetGameDirPath()+'/'+filename);
    	File pathFile = new File(_path);
    	if( !file.exists() )
    		file = pathFile;
    	if( !file.exists() )
    		file = null;
    	return file;
    }
    
    /**
     * Hashes the string's bytes in the platform default charset, unlike md5, which uses UTF-8, so
     * the two can differ for non-ASCII input. Returns an empty string if MD5 is unavailable.
     */
    public static String MD5Encryption(String str) 
    {  
    	String dstmd5_str = new String(); 
    	try {
			MessageDigest digest=MessageDigest.getInstance("MD5");
			digest.update(str.getBytes());
			byte messageDigest[]=digest.digest();
			// Create Hex String
			StringBuffer hexString=new StringBuffer("");
			for(int i=0;i<messageDigest.length;i++) {
				// Bytes are signed, so negatives are shifted into 0..255: byte -1 becomes 255 and
				// prints "ff", and a value under 16 such as 10 gets a leading "0" to give "0a",
				// keeping two characters per byte.
				int tmp = messageDigest[i];
				if( tmp < 0 )
					tmp = 256 + tmp;
				if(tmp<16)
					hexString.append("0");
				hexString.append(Integer.toHexString(tmp));
			}
			dstmd5_str = hexString.toString();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		return dstmd5_str;
    }
    
    private static void appendHexPair(byte bt, StringBuffer stringbuffer)
    {
        // Masking before the shift drops the sign extension of a negative byte: 0xA7 gives 0xA0 >>
        // 4 = 10 ('a') for the high character and 7 for the low one, so "a7".
        char c0 = hexDigits[(bt & 0xf0) >> 4];
        char c1 = hexDigits[bt & 0xf];
        stringbuffer.append(c0);
        stringbuffer.append(c1);
    }
    
    private static String bufferToHex(byte bytes[])
    {
        return bufferToHex(bytes, 0, bytes.length);
    }
    
    /**
     * Hex of count bytes starting at start; start + count must not exceed bytes.length.
     */
    private static String bufferToHex(byte bytes[], int start, int count)
    {
        // Capacity is 2 * count because each byte yields two characters.
        StringBuffer stringbuffer = new StringBuffer(2 * count);
        int end = start + count;
        for(int i = start; i < end; i++)
            appendHexPair(bytes[i], stringbuffer);
        return stringbuffer.toString();
    }
    
    /**
     * Copies all of srcInput into targetFile, creating or truncating it. Closing the buffered
     * wrapper in finally also closes srcInput, so the caller's stream is consumed and closed
     * whether or not the copy succeeds.
     */
    public static boolean copyFile(InputStream srcInput, String targetFile)
    {
    	if( srcInput == null ){
    		Log.i("Aegis", "copyFile()...........srcInput is NULL!!! copy failed!!!");
    		return false;
    	}else if( targetFile == null ){
    		Log.i("Aegis", "copyFile()...........targetFile is NULL!!! copy failed!!!");
    		return false;
    	}
    	
        BufferedInputStream bufferedinputstream = null;
        BufferedOutputStream bufferedoutputstream = null;
        FileOutputStream fileoutputstream = null;
        byte[] buffer = null;
        boolean flag = true;
        try
        {
            File target = new File(targetFile);
            fileoutputstream = new FileOutputStream(target);
            if(fileoutputstream == null)
            {
            	Log.i("Aegis", "copyFile()..........create I/O stream failed!!!");
            	return false;
            }else
            {
	            bufferedinputstream = new BufferedInputStream(srcInput);   
	            bufferedoutputstream = new BufferedOutputStream(fileoutputstream);   
	            buffer = new byte[COPY_BUFFER_SIZE];
	            int rbyte;
	            // Reads up to 4 KB per pass and writes exactly the count read, so a short final
	            // read writes no stale bytes.
	            while(( rbyte = bufferedinputstream.read(buffer, 0, buffer.length)) != -1) {
	            	bufferedoutputstream.write(buffer, 0, rbyte);
	            }
	            // Flushing inside the try means a write failure is caught here and returns false;
	            // an error raised later while closing is only printed.
	            bufferedoutputstream.flush();
            }
        }
        catch(Exception e)
        {
    		Log.i("Aegis", "copyFile()..........copy failed!!! Exception: " + e.getStackTrace().toString());
            flag = false;
        }
        finally
        {
        	if(bufferedinputstream != null)
	            try
	            {
	            	bufferedinputstream.close();
	            }
	            catch(IOException ioexception)
	            {
	                ioexception.printStackTrace();
	            }
	        if(bufferedoutputstream != null){
	            try {
	            	bufferedoutputstream.close();
	            }catch(IOException ioexception)
	            {
	                ioexception.printStackTrace();
	            }
	        }
            if(fileoutputstream != null)
	            try
	            {
	            	fileoutputstream.close();
	            }
	            catch(IOException ioexception)
	            {
	                ioexception.printStackTrace();
	            }
        }
        return flag;
    }
    
    /**
     * Same copy as the stream version but from a path. The source must exist and be a regular
     * file, otherwise false is returned before the target is opened, so a missing source never
     * truncates the target. Any exception returns false, and the finally block still closes every
     * stream that was opened.
     */
    public static boolean copyFile(String sourceFile, String targetFile)
    {
    	if( sourceFile == null ){
    		Log.i("Aegis", "copyFile()...........sourceFile is NULL!!! copy failed!!!");
    		return false;
    	}else if( targetFile == null ){
    		Log.i("Aegis", "copyFile()...........targetFile is NULL!!! copy failed!!!");
    		return false;
    	}
    	
        BufferedInputStream bufferedinputstream = null;
        BufferedOutputStream bufferedoutputstream = null;
        FileInputStream fileinputstream = null;
        FileOutputStream fileoutputstream = null;
        byte[] buffer = null;
        boolean flag = true;
        try
        {
            File source = new File(sourceFile);
            File target = new File(targetFile);
            if(source.exists() && source.isFile()) {
	            fileinputstream = new FileInputStream(source);
	            fileoutputstream = new FileOutputStream(target);
	            if(fileinputstream == null || fileoutputstream == null) {
	            	Log.i("Aegis", "copyFile()..........create I/O stream failed!!!");
	            	return false;
	            }else{
		            bufferedinputstream = new BufferedInputStream(fileinputstream);   
		            bufferedoutputstream = new BufferedOutputStream(fileoutputstream);   
		            buffer = new byte[COPY_BUFFER_SIZE];
		            int rbyte;
		            while(( rbyte = bufferedinputstream.read(buffer, 0, buffer.length)) != -1) {
		            	bufferedoutputstream.write(buffer, 0, rbyte);
		            }
		            bufferedoutputstream.flush();
	            }
	        }else {
	        	Log.i("Aegis", "copyFile()..........SourceFile: "+sourceFile+ "is not exist, or is not a file!!! copy failed!!!");
	        	return false;
	        }
        }
        catch(Exception e)
        {
    		Log.i("Aegis", "copyFile()..........copy failed!!! Exception: " + e.getStackTrace().toString());
            return false;
        }
        finally
        {
        	if(bufferedinputstream != null)
	            try
	            {
	            	bufferedinputstream.close();
	            }
	            catch(IOException ioexception)
	            {
	                ioexception.printStackTrace();
	            }
	        if(bufferedoutputstream != null){
	            try {
	            	bufferedoutputstream.close();
	            }catch(IOException ioexception)
	            {
	                ioexception.printStackTrace();
	            }
	        }
            if(fileinputstream != null)
	            try
	            {
	            	fileinputstream.close();
	            }
	            catch(IOException ioexception)
	            {
	                ioexception.printStackTrace();
	            }
            if(fileoutputstream != null)
	            try
	            {
	            	fileoutputstream.close();
	            }
	            catch(IOException ioexception)
	            {
	                ioexception.printStackTrace();
	            }
        }
        return flag;
    }
    
    /**
     * Maps the whole file read-only and feeds it to the shared digest in one update, returning 32
     * lowercase hex characters. Returns null if the file is null, missing or not a regular file,
     * or if reading fails.
     */
    public static String getFileMD5String(File file)
    {
        FileInputStream fileinputstream = null;
        if(file == null || !file.exists() || !file.isFile())
        {
        	Log.i("Aegis", "Get File MD5 failed...file is not exists !!!!!!!");
        	return null;
        }
        MappedByteBuffer mappedbytebuffer;
        String ret_md5_str = null;
        try
        {
            fileinputstream = new FileInputStream(file);
            FileChannel filechannel = fileinputstream.getChannel();
            mappedbytebuffer = filechannel.map(FileChannel.MapMode.READ_ONLY, 0L,file.length());
            messagedigest.update(mappedbytebuffer);
            // digest() both returns the hash and resets messagedigest for the next caller.
            ret_md5_str = bufferToHex(messagedigest.digest());
        }
        catch(Exception e)
        {
    		Log.i("Aegis", "Get File MD5 failed...Exception : " + e.getStackTrace().toString());
    		ret_md5_str = null;
        }
        finally
        {
            if(fileinputstream != null)
	            try
	            {
	                fileinputstream.close(); 
	            }
	            catch(IOException e)
	            {
	                e.printStackTrace();
	            }
        }
        return ret_md5_str;
    }

    /**
     * Uses the platform default charset, so for the same string it can differ from md5, which
     * hashes UTF-8.
     */
    public static String getMD5String(String s)
    {
        return getMD5String(s.getBytes());
    }

    public static String getMD5String(byte bytes[])
    {
        messagedigest.update(bytes);
        return bufferToHex(messagedigest.digest());
    }
    
    /**
     * Any exception, including one from a null str, is swallowed and leads to an empty string.
     */
    public static String md5(String str) { 
		byte[] digest = null; 
		try { 
			MessageDigest md = MessageDigest.getInstance("MD5"); 
			digest = md.digest(str.getBytes("UTF-8")); 
		} catch (Exception ex) { 
		} 
		if (digest != null) { 
			StringBuilder sb = new StringBuilder(digest.length * 2); 
			for (byte b : digest) { 
				// Masking with 0xff turns a negative byte into 0..255 (-1 becomes 255, "ff");
				// values below 0x10 get a leading '0' so every byte adds two characters.
				int i = b & 0xff; 
				if (i < 0x10) 
					sb.append('0'); 
				sb.append(Integer.toHexString(i)); 
			} 
			return sb.toString().toLowerCase(); 
		} 
		return ""; 
	} 

    /**
     * Moves a file by copying it with copyFile and then deleting the source. The return value
     * reflects the copy only, not the removal of the source.
     */
    public static boolean renameFileTo(String sourceFile, String targetFile)
    {
    	boolean temp_flag = false;
        if(sourceFile == null)
        {
        	Log.i("Aegis", "renameFileTo()...........sourceFile is NULL!!! rename failed!!!");
        	return temp_flag;
        }else if(targetFile == null)
        {
        	Log.i("Aegis", "renameFileTo()...........targetFile is NULL!!! rename failed!!!");
        	return temp_flag;
        }
        try
        {
	        File file = new File(sourceFile);
	        // copyFile repeats this check; doing it here lets a missing source log a
	        // rename-specific message.
	        if(file.exists() && file.isFile()) {
	            if( copyFile(sourceFile, targetFile) ){
	            	file.delete();
	            	temp_flag = true;
	            }else{
	        		Log.i("Aegis", "renameFileTo()...........can't copy files!!! rename failed!!!");
	        	}
	        }else{
	        	Log.i("Aegis", "renameFileTo()...........SourceFile: "+sourceFile+ "is not exist, or is not a file!!! rename failed!!!");
	        }
        }
        catch(Exception e)
        {
    		Log.i("Aegis", "renameFileTo()..........rename failed!!! Exception: " + e.getStackTrace().toString());
        }
        
        return temp_flag;
    }
}
