/*
 * Collects helpers used across the program for file and resource I/O, Base64 and MD5 encoding,
 * recursive directory listing, PATH lookup, hand-built JSON and query-string parsing. Most methods
 * catch their own errors, pass them to Debug or print the trace, and return an empty or partial
 * value instead of throwing, so callers must check what comes back rather than wait for
 * exceptions. An instance holds only the configuration and the Debug made from it.
 */
package com.jallarix.FreddyRender.Common;

import com.jallarix.FreddyRender.Configuration;
import com.jallarix.FreddyRender.Debug;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class Util
{
    private Configuration config = null;
    private Debug debug = null;

    public Util(Configuration configuration)
    {
        this.config = configuration;
        this.debug = new Debug(this.config);
    }

    public void Log(String message)
    {
        debug.Log("Util : " + message);
    }


    public byte[] ReadFile(Path path)
    {
        return this.ReadFile(path, 0, 0);
    }
    
    public byte[] ReadFile(Path path, int amountToRead)
    {
        return this.ReadFile(path, amountToRead, 0);
    }
        
    /**
     * Starts offset bytes into the file when offset is above zero. With amountToRead above zero it
     * returns at most that many bytes, fewer near the end, e.g. amountToRead 100 and offset 50 on
     * a 120-byte file give the 70 bytes from position 50; otherwise it reads the rest of the file
     * from the offset. A file that is too large or can't be opened gives an empty array.
     */
    public byte[] ReadFile(Path path, int amountToRead, int offset)
    {
        String abspath = path.toAbsolutePath().toString();
        long size = new File(abspath).length();
        byte[] r = new byte[0];

        // Java arrays are indexed by int, so a longer file can't be held in one array.
        if(size > Integer.MAX_VALUE)
        {
            this.debug.HandleException(new IOException("File " + abspath + " is too large! (" + String.valueOf(size) + " bytes)"));
            return r;
        }
       
        FileInputStream f = null;
       
        try
        {
            f = new FileInputStream(abspath);
        }
        catch(FileNotFoundException ex)
        {
            this.debug.HandleException(ex);
            return r;
        }
       
        if(offset > 0)
        {
            try
            {
                f.getChannel().position(offset);
            }
            catch(IOException ex)
            {
                try
                {
                    f.close();
                }
                catch(IOException cex)
                {
                    cex.printStackTrace();
                }
                
                this.debug.HandleException(ex);
                return r;
            }
        }
        
        DataInputStream d = new DataInputStream(f);

        r = new byte[(int) Math.max(0, size - Math.max(0, offset))];

        try
        {
            if(amountToRead > 0)
            {
                r = d.readNBytes(amountToRead);
            }
            else
            {
                d.readFully(r);
            }
        }
        catch(IOException ex)
        {
            try
            {
                d.close();
            }
            catch(IOException cex)
            {
                cex.printStackTrace();
            }
            
            this.debug.HandleException(ex);
            return r;
        }

        // clean up
        try
        {
            d.close();
        }
        catch(IOException ex)
        {
            this.debug.HandleException(ex);
        }

        return r;
    }
    
    public String BytesToBase64(byte[] bytes)
    {
        byte[] encoded = Base64.getEncoder().encode(bytes);
        return new String(encoded);
    }
    
    /**
     * Throws IllegalArgumentException when the input is not valid Base64.
     */
    public byte[] Base64ToBytes(String base64)
    {
        return Base64.getDecoder().decode(base64);
    }
    
    public String FileToBase64(Path path)
    {
        byte[] fileContents = this.ReadFile(path);
        return this.BytesToBase64(fileContents);
    }
    
    /**
     * Streams the file through an MD5 digest in 8 KB reads and returns 32 lowercase hex
     * characters; any failure is passed to Debug and gives an empty string.
     */
    public String FileToMd5(Path file)
    {
        MessageDigest digest = null;
       
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException ex)
        {
            this.debug.HandleException(ex);
            return "";
        }
        
        DigestInputStream stream = null;
        try
        {
            stream = new DigestInputStream(new FileInputStream(file.toString()), digest);
        }
        catch(FileNotFoundException ex)
        {
            this.debug.HandleException(ex);
            return "";
        }
       
        try
        {
            // reading through the stream feeds the digest
            byte[] buffer = new byte[8192];
            while(stream.read(buffer, 0, buffer.length) >= 1)
            {
            }
        }
        catch(IOException ex)
        {
            try
            {
                stream.close();
            }
            catch(IOException cex)
            {
                this.debug.HandleException(cex);
            }
            
            this.debug.HandleException(ex);
            return "";
        }
        
        // convert the byte to hex format
        String r = MessageDigestToHexString(stream.getMessageDigest());

        // clean up
        try
        {
            stream.close();
        }
        catch(IOException cex)
        {
            this.debug.HandleException(cex);
        }

        return r;
    }
    
    /**
     * Encoding as UTF-8 first makes the same text hash the same whatever the platform charset.
     */
    public String StringToMd5(String input) throws Exception
    {
        return this.BytesToMd5(input.getBytes("UTF-8"));
    }
    
    public String BytesToMd5(byte[] bytes)
    {
        MessageDigest digest = null;
        
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch(NoSuchAlgorithmException ex)
        {
            this.debug.HandleException(ex);
            return "";
        }
        
        digest.update(bytes);
        
        return this.MessageDigestToHexString(digest);
    }
    
    /**
     * digest() completes and resets the MessageDigest, so each one can be turned into hex only
     * once. Each byte is masked to 0 to 255 and padded to two digits; e.g. byte 0x0A becomes 0a
     * rather than a, keeping an MD5 result at 32 characters.
     */
    public String MessageDigestToHexString(MessageDigest digest)
    {
        byte[] hash = digest.digest();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < hash.length; ++i)
        {
            if((0xFF & hash[i]) < 0x10)
            {
                sb.append('0');
            }
            
            sb.append(Integer.toHexString(0xFF & hash[i]));
        }
        
        return sb.toString();
    }


    public String ReadInputStream(InputStream stream)
    {
        return this.ReadInputStream(stream, 0);
    }
    
    /**
     * Decodes with the platform default charset in 8 KB chunks; expectedSize only pre-sizes the
     * builder. A null stream gives an empty string, and a read error keeps whatever text was read
     * so far, with the trace printed. The given stream is closed when it is non-null.
     */
    public String ReadInputStream(InputStream stream, int expectedSize)
    {
        if(stream == null)
        {
            new Exception("InputStream is null").printStackTrace();
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(isr);
        char[] cbuf = new char[8192];
        
        if(expectedSize > 0)
        {
            sb.ensureCapacity(expectedSize);
        }
        
        int read = 0;
        try
        {
            while((read = reader.read(cbuf)) != -1)
            {
                sb.append(cbuf, 0, read);
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            isr.close();
            reader.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        
        return sb.toString();
    }
    
    /**
     * Replaces any existing file and writes the text in the platform default charset; errors go to
     * Debug.
     */
    public void SaveFile(Path path, String data)
    {
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(path.toAbsolutePath().toString());
            OutputStreamWriter ow = new OutputStreamWriter(fos);
            BufferedWriter w = new BufferedWriter(ow);
            w.write(data);
            w.close();
        }
        catch(Exception ex)
        {
            this.debug.HandleException(ex);
        }
    }
    
    public void SaveFile(Path path, byte[] data)
    {
        this.SaveFile(path, data, 0);
    }
    
    /**
     * rw mode does not truncate, so bytes outside the written range keep their old values; e.g. 4
     * bytes at offset 10 change bytes 10 to 13 and extend a shorter file.
     */
    public void SaveFile(Path path, byte[] data, int offset)
    {
        RandomAccessFile file = null;
        
        try
        {
            file = new RandomAccessFile(path.toAbsolutePath().toString(), "rw");
            
            if(offset > 0)
            {
                file.seek(offset);
            }
            
            file.write(data);
            file.close();
        }
        catch(Exception ex)
        {
            if(file != null)
            {
                try
                {
                    file.close();
                }
                catch(IOException cex)
                {
                    cex.printStackTrace();
                }
            }
            
            this.debug.HandleException(ex);
        }
    }
    
    /**
     * A missing resource gives a null URL, which ImageIO.read rejects by throwing.
     */
    public BufferedImage ReadResourceImage(String filename) throws Exception
    {
        return ImageIO.read(ClassLoader.getSystemResource(filename));
    }

    /**
     * Opens the resource only to test for it, then closes it again.
     */
    public boolean ResourceExists(String resource)
    {
        InputStream stream = ClassLoader.getSystemResourceAsStream(resource);
        if(stream == null)
        {
            return false;
        }

        try
        {
            stream.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        
        return true;
    }

    /**
     * Copies the whole resource into memory in 8 KB chunks; throws when the system class loader
     * can't find it.
     */
    public byte[] ResourceToBytes(String resource) throws Exception
    {
        int read = 0;
        byte[] buffer = new byte[8192];
        InputStream stream = ClassLoader.getSystemResourceAsStream(resource);

        if(stream == null)
        {
            throw new Exception("Resource was not found: " + resource);
        }
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        
        while((read = stream.read(buffer)) != -1)
        {
            byteStream.write(buffer, 0, read);
        }
        
        stream.close();
        
        return byteStream.toByteArray();
     }
    
    /**
     * Lists every non-directory entry under path, recursing into subdirectories, in
     * directory-stream order, which is not sorted. With relative true each result is made relative
     * to path, e.g. root/a/b.txt becomes a/b.txt.
     */
    public Vector<Path> ScanDir(Path path, boolean relative)
    {
        Vector<Path> r = this.ScanDir_Worker(null, path);

        if(relative == true)
        {
            Vector<Path> relativeResults = new Vector<Path>();
            Iterator<Path> it = r.iterator();
            
            while(it.hasNext())
            {
                Path p = it.next();
                relativeResults.add(path.relativize(p));
            }
         
            return relativeResults;
        }

        return r;
    }
    
    /**
     * Every recursive call appends to the one vector passed down, which is created only on the
     * top-level call. A directory that can't be read is reported to Debug and skipped while its
     * siblings are still listed; isDirectory follows symbolic links, so linked directories are
     * entered too.
     */
    private Vector<Path> ScanDir_Worker(Vector<Path> currentlyFound, Path path)
    {
        DirectoryStream<Path> files = null;
       
        if(currentlyFound == null)
        {
            currentlyFound = new Vector<Path>();
        }
       
        try
        {
            files = Files.newDirectoryStream(path);
            Iterator<Path> it = files.iterator();

            while(it.hasNext())
            {
                Path obj = it.next();

                if(obj.toFile().isDirectory())
                {
                    this.ScanDir_Worker(currentlyFound, obj);
                }
                else
                {
                    currentlyFound.add(obj);
                }
            }
        }
        catch(IOException ex)
        {
            this.debug.HandleException(ex);
        }
       
        // clean up
        if(files != null)
        {
            try
            {
                files.close();
            }
            catch(IOException ciox)
            {
                ciox.printStackTrace();
            }
        }
       
        return currentlyFound;
    }
    
    /**
     * Tries each PATH entry in order, split by the platform path separator, and returns the first
     * where filename is a regular file; executable permission is not checked. Throws when no entry
     * matches.
     */
    public Path GetPathUsingSystemPath(String filename) throws Exception
    {
        String systemPath = System.getenv("PATH");
        String paths[] = systemPath.split(System.getProperty("path.separator"));
        
        for(int i = 0; i < paths.length; i++)
        {
            Path candidate = Paths.get(paths[i], filename);
            File file = new File(candidate.toAbsolutePath().toString());
            if(file.isFile() == true)
            {
                return candidate;
            }
        }

        throw new Exception("Could not locate executable \"" + filename + "\" in any of the system paths");
    }
    
    /**
     * Builds a flat JSON object of string values by hand: values are quoted with JSONObject.quote,
     * keys are inserted as given, and order follows the HashMap's iteration. An empty map gives
     * {}.
     */
    public String HashMapToJson(HashMap<String,String> hash)
    {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        
        sb.append("{");
        
        for(String key : hash.keySet())
        {
            if(first == false)
            {
                sb.append(",");
            }
            first = false;
            
            String value = hash.get(key);
            value = JSONObject.quote(value);
            sb.append("\"" + key + "\":" + value);
        }
        
        sb.append("}");
        
        return sb.toString();
    }

    /**
     * One frame per line, without the exception's message or its cause.
     */
    public String ExceptionStackTraceToString(Throwable ex)
    {
        StringBuffer sb = new StringBuffer();

        StackTraceElement traces[] = ex.getStackTrace();

        for(int i = 0; i < traces.length; i++)
        {
            StackTraceElement e = traces[i];
            sb.append(e.toString() + "\n");
        }

        return sb.toString();
    }
    
    /**
     * Collects each name=value pair and URL-decodes both parts as UTF-8, skipping pieces with no
     * value; e.g. ?a=1&b=x%20y&c gives a to 1 and b to x y, while c is dropped. A repeated name
     * keeps its last value.
     */
    public HashMap<String,String> ParseQueryParameters(String query)
    {
        HashMap<String, String> qp = new HashMap<String, String>();

        Pattern regex = Pattern.compile("([^=&?]+)=([^&]+)");
        Matcher regexMatcher = regex.matcher(query);

        while(regexMatcher.find())
        {
            try
            {
                qp.put(
                    URLDecoder.decode(regexMatcher.group(1), StandardCharsets.UTF_8.toString()),
                    URLDecoder.decode(regexMatcher.group(2), StandardCharsets.UTF_8.toString())
                );
            }
            catch(UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
        }
    
        return qp;
    }
}
