/*
 * Static helpers for Android file work: saving a bitmap as PNG, copying, moving and streaming
 * bytes into files, recursive deletion, trimming a cache directory to its newest files, and
 * zipping or unzipping. Each method that writes a target file deletes and recreates it first, so
 * existing content is replaced, not appended to. Two checks look at media without keeping it:
 * isAnimatedWebp reads fixed header bytes, and isValidMovieFile caps the size and then tries
 * android.graphics.Movie decoding. The methods share no state and can be called in any order;
 * moveFile builds on copyFile.
 */
package galvorio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils{
    
    /**
     * Returns false instead of throwing when the file can't be created or written; otherwise the
     * result is what Bitmap.compress reports. PNG is lossless, so the quality value 90 has no
     * effect.
     */
    public static boolean saveBitmap(Bitmap bitmap, File filePath){
        FileOutputStream fos = null;
        try{
            filePath.delete();
            filePath.createNewFile();
            fos = new FileOutputStream(filePath);  
            return bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        }catch (Exception e){
            return false;
        }finally{
            if (fos != null){
                try{
                    fos.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static void copyFile(File in, File out) throws IOException{
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try{
            out.delete();
            out.createNewFile();
            
            fis = new FileInputStream(in);
            fos = new FileOutputStream(out);
            // Copies in 1024-byte chunks until read returns -1 at end of stream; the output stream
            // is closed before the input stream.
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = fis.read(buf)) > -1){
                fos.write(buf, 0, i);
            }
        }finally{
            if (fos != null){
                fos.close();
            }
            if (fis != null){
                fis.close();
            }
        }
    }
    
    /**
     * The caller keeps ownership of stream: it is read to its end but never closed here, unlike
     * the file stream.
     */
    public static void writeStreamToFile(InputStream stream, File outFile) throws IOException{
        FileOutputStream fos = null;
        try{
            outFile.delete();
            outFile.createNewFile();
            
            fos = new FileOutputStream(outFile);
            byte[] buf = new byte[1024];
            int i = 0;
            while ((i = stream.read(buf)) > -1){
                fos.write(buf, 0, i);
            }
        }finally{
            if (fos != null){
                fos.close();
            }
        }
    }
    
    /**
     * Depth first: children go before their parent because File.delete fails on a directory that
     * still has entries; individual delete failures are ignored.
     */
    public static void deleteRecursively(File file){
        if (file.isDirectory()){
            File[] fileList = file.listFiles();
            for (File f : fileList){
                deleteRecursively(f);
            }
        }
        file.delete();
    }
    
    /**
     * Follows the WebP container layout: the first 12 bytes are the RIFF header and form type, so
     * offset 12 holds the fourcc of the first chunk. Only an extended VP8X chunk has feature
     * flags. Its flags byte is at offset 20, after the 4-byte fourcc and 4-byte size, and bit 1
     * (mask 0x02) marks animation, so a plain VP8 or VP8L file gives false.
     */
    public static boolean isAnimatedWebp(File file) throws IOException{
        RandomAccessFile raf = null;
        try{
            raf = new RandomAccessFile(file, "r");
            raf.seek(12);
            
            byte[] bytes = new byte[4];
            raf.read(bytes);
            
            if (bytes[0] == (byte)'V' && bytes[1] == (byte)'P' && bytes[2] == (byte)'8' && bytes[3] == (byte)'X'){
                raf.seek(20);
                byte flags = raf.readByte();
                return (flags >> 1 & 0x01) == 1;
            }
            
            return false;
        }finally{
            if (raf != null){
                raf.close();
            }
        }
    }
    
    /**
     * Buffers the whole stream in memory and closes it before decoding; more than 20 MiB is
     * refused, and a null Movie means the bytes are not a decodable animation.
     */
    private static boolean canDecodeMovie(InputStream stream) throws IOException{
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        while ((nRead = stream.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }
        stream.close();
        
        byte[] movieData = buffer.toByteArray();
        if (movieData.length > 1024 * 1024 * 20){
            return false;
        }else if (Movie.decodeByteArray(movieData, 0, movieData.length) == null){
            return false;
        }
        return true;
    }
    
    public static boolean isValidMovieFile(String filePath){
        InputStream is = null;
        try{
            File file = new File(filePath);
            // The 15 MiB cap is checked before anything is read. Every failure, including a
            // missing file (length 0, then FileNotFoundException), yields false.
            if (file.length() > 1024 * 1024 * 15) {
                return false;
            }
            
            is = new FileInputStream(file);
            return canDecodeMovie(is);
        }catch (Exception e){
            return false;
        }finally{
            if (is != null){
                try{
                    is.close();
                }catch (Exception e){
                }
            }
        }
    }
    
    public static File prepareCacheDir(Context context, String dirName, int toKeepCount){
        File cacheDir = new File(context.getCacheDir(), dirName);
        cacheDir.mkdir();
        
        File[] paths = cacheDir.listFiles();
        // Sorting by lastModified in descending order puts the newest first, so the indices from
        // toKeepCount on are the oldest. For example, five files with toKeepCount 3 lose the two
        // oldest, and a toKeepCount at or above the count deletes nothing.
        Arrays.sort(paths, new Comparator<File>(){
            @Override
            public int compare(File f1, File f2){
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });
        
        for (int i = toKeepCount; i < paths.length; i++){
            paths[i].delete();
        }
        
        return cacheDir;
    }
    
    /**
     * If copyFile throws, the source stays in place; it is deleted only after a complete copy.
     */
    public static void moveFile(File in, File out) throws IOException{
        copyFile(in, out);
        in.delete();
    }
    
    public static byte[] readFileBytes(File file) throws IOException{
        RandomAccessFile raf = null;
        try{
            raf = new RandomAccessFile(file, "r");
            // The whole file is loaded at once with its length cast to int; readFully throws
            // EOFException if fewer bytes arrive.
            int dataLen = (int)raf.length();
            byte[] arr = new byte[dataLen];
            raf.readFully(arr);
            return arr;
        }finally{
            if (raf != null){
                try{
                    raf.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Extracts every entry below location, creating directories as needed. Closing the
     * ZipInputStream also closes the passed stream, on success or error.
     */
    public static void unzip(InputStream zipFile, File location) throws IOException{
        int size;
        byte[] buffer = new byte[8192];
        
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(zipFile));
        try{
            ZipEntry ze = null;
            boolean empty = true;
            while ((ze = zin.getNextEntry()) != null){
                empty = false;
                File unzipFile = new File(location, ze.getName());
                
                // reject entries that would end up outside the target directory
                String basePath = location.getCanonicalPath();
                String entryPath = unzipFile.getCanonicalPath();
                // Both paths are canonical, so ".." segments and links are resolved before
                // comparing. The separator suffix stops a sibling such as "out2" from matching
                // base "out".
                if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)){
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }
                
                File dir;
                if (ze.isDirectory()){
                    dir = unzipFile;
                }else{
                    dir = unzipFile.getParentFile();
                }
                // A file entry needs its parent directory because archives may list files without
                // separate directory entries.
                if (!dir.isDirectory() && !dir.mkdirs()){
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
                if (ze.isDirectory()){
                    continue;
                }

                // unzip the file
                FileOutputStream out = new FileOutputStream(unzipFile);
                try{
                    // zin.read returns -1 at the end of the current entry, not of the archive, so
                    // this copies exactly one entry.
                    while ((size = zin.read(buffer)) != -1){
                        out.write(buffer, 0, size);
                    }
                }finally{
                    out.close();
                }
            }
            // a stream that is not a zip reads as one without entries
            if (empty){
                throw new ZipException("not a zip file");
            }
        }finally{
            zin.close();
        }
    }
    
    /**
     * Each file becomes a top-level entry named only by its file name, so folder structure is
     * dropped and two inputs with the same name make putNextEntry throw ZipException. putNextEntry
     * closes the previous entry itself.
     */
    public static void zipFiles(File[] inputPaths, File zipTo) throws IOException{
        zipTo.delete();
        zipTo.createNewFile();
        
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipTo)));
        try{
            final int BUFFER = 8192;
            byte[] data = new byte[BUFFER];
            for (int i = 0; i < inputPaths.length; i++){
                FileInputStream fi = new FileInputStream(inputPaths[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                try{
                    ZipEntry zipEntry = new ZipEntry(inputPaths[i].getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                }finally{
                    origin.close();
                }
            }
        }finally{
            zipOutputStream.close();
        }
    }
}
