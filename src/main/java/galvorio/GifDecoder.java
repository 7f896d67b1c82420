/*
 * Decodes a GIF file frame by frame into screen-sized arrays of 32-bit colors. open() must run
 * first: it reads the signature, logical screen size and global color table, records where frame
 * data starts and allocates the canvas. Each readNextFrame call walks the block stream. Extensions
 * set per-frame state such as disposal, transparency, delay and loop count; the next image
 * descriptor is decoded by decodeLzw into framePixels and composed onto the canvas. At the trailer
 * it clears the state and returns null, and close() releases the file stream.
 */
package galvorio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class GifDecoder{
    private final File file;
    private InputStream input;
    /**
     * Byte offset just past the signature, screen descriptor and global color table, set by
     * open().
     */
    private long frameOffset;
    private int loopIndex;
    private int loopCount;
    
    private int width;
    private int height;
    private int delay;
    /**
     * Composed screen image, width*height pixels row by row; disposal-0 frames are drawn straight
     * into it.
     */
    private int[] canvas; /* Gif frame */
    
    private int decodedFrames;
    private boolean hasMoreFrames;
    
    private boolean interlaced;
    private boolean hasTransparency;
    private int disposalMethod;
    
    private boolean hasGlobalColorTable;
    private int transparentIndex;
    
    /**
     * Each entry holds 0xFF in the top byte, then blue, green and red, with red in the lowest
     * byte; 256 is the largest table a GIF can declare.
     */
    private final int[] globalColorTable = new int[256];
    private int[] activeColorTable;
    /**
     * Raw RGB triplets: 3 bytes for each of at most 256 colors.
     */
    private final byte[] rgbBuffer = new byte[768];
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    
    private boolean hasLocalColorTable;
    private final int[] localColorTable = new int[256];
    
    /**
     * One data sub-block, whose length byte allows at most 255 bytes.
     */
    private final byte[] blockBuffer = new byte[257];
    private int[] framePixels;
    
    private int[] workingCanvas;
    
    /**
     * Indexed by LZW code, with room for all 4096 codes that 12-bit codes can address.
     */
    private final int[] prefixCodes = new int[4097];
    private final int[] codeLengths = new int[4097];
    /**
     * Filled with ones in open(); decodeLzw copies them over the root codes' lengths, so each
     * literal code stands for one pixel.
     */
    private final int[] initialLengths = new int[4097];
    
    /**
     * Created once per decoder and reused on every throw, so their stack traces point to
     * construction.
     */
    private final IOException unexpectedEof = new IOException("Unexpected end of file");
    private final IOException invalidFormat = new IOException("Incorrect file format");


    public GifDecoder(File file){
        this.file = file;
    }
    
    private void decodeLzw() throws IOException{
        // Rejects pixel counts that overflow int before allocating; framePixels is reused and only
        // grown, so it may be longer than npix.
        if ((long) frameWidth * frameHeight > Integer.MAX_VALUE){
            throw invalidFormat;
        }
        int npix = frameWidth * frameHeight;
        
        if (framePixels == null || framePixels.length < npix){
            framePixels = new int[npix]; // allocate new pixel array
        }
        
        // No string stack is used: each table entry records where its string already lies in
        // framePixels (start and length), and decoding a code copies that earlier run forward;
        // codes below clear map straight to colors.
        final byte[] l_buffer = blockBuffer;
        final int l_prefix[] = this.prefixCodes; // start of each code's string in the output
        final int l_length[] = this.codeLengths;
        final int[] l_pixels = framePixels;
        final int[] currentColorTable = activeColorTable;
        
        int dataSize = readByte();
        if (dataSize > 8){
            throw invalidFormat;
        }
        
        // Example: dataSize 2 gives clear 4, eoi 5 and 3-bit codes; when available passes codeMask
        // 7 the width grows to 4 bits, up to 12 bits at 4096 codes.
        int clear = 1 << dataSize;
        int eoi = clear + 1;
        int initCodeSize = dataSize + 1;
        int initCodeMask = (1 << initCodeSize) - 1;
        for (int i = 0; i < clear; i++){
            l_length[i] = initialLengths[i];
        }
        
        int codeSize = initCodeSize;
        int codeMask = initCodeMask;
        int pi = 0;        // output position
        int blockLeft = 0; // bytes left in the current data block
        int bits = 0;
        int datum = 0;
        int bi = 0;
        int oldCode = 0;
        int oldStart = 0;  // output position where the previous code's string begins
        int available = eoi;
        while (pi < npix){
            // Bytes of the current sub-block are added above the bits still held in datum, least
            // significant first, until a whole code fits.
            if (bits < codeSize){
                if (blockLeft == 0){
                    blockLeft = readBlock();
                    bi = 0;
                }
                if (blockLeft > 0){
                    datum |= (l_buffer[bi] & 0xff) << bits;
                    bits += 8;
                    bi++;
                    blockLeft--;
                    continue;
                }
                // no more data blocks: decode from the bits that are left
            }
            
            int code = datum & codeMask;
            datum >>= codeSize;
            bits -= codeSize;
            boolean known = code < available;
            if (!known && oldCode == clear){
                break;
            }
            // Decoding stops instead of writing past npix when a code's string, or the earlier run
            // it copies from, would cross the frame end; the remaining pixels are zeroed below.
            if (known && code > clear && code != eoi){
                if (pi + l_length[code] > npix || l_prefix[code] + l_length[code] > npix){
                    break;
                }
            }else if (known && code < clear){
                if (pi + 1 > npix){
                    break;
                }
            }else if (!known){
                int oldLen = oldCode > clear ? l_length[oldCode] : 1;
                if (pi + oldLen + 1 > npix){
                    break;
                }
                if (oldCode > clear && l_prefix[oldCode] + oldLen > npix){
                    break;
                }
            }
            int next; // output position after this code's string
            if (!known){
                // code not yet in the table: previous string plus its first pixel
                int dst;
                // The previous string is written at pi and its first pixel repeated after it, so
                // previous string "ab" yields "aba".
                if (oldCode > clear){
                    int src = l_prefix[oldCode];
                    int len = l_length[oldCode];
                    dst = pi;
                    for (int k = 0; k < len; k++, dst++){
                        l_pixels[dst] = l_pixels[src + k];
                    }
                }else{
                    dst = pi + 1;
                    l_pixels[pi] = currentColorTable[oldCode];
                }
                next = dst + 1;
                l_pixels[dst] = l_pixels[pi];
            }else{
                next = pi;
                // the new table entry starts where the previous code's string began
                pi = oldStart;
            }
            
            // The new entry is the previous string plus the first pixel of the current one. The
            // current string is written right after the previous one, so that range is contiguous
            // from pi and one pixel longer than oldCode's string. Beyond 4096 codes nothing is
            // stored.
            if (available < 4096){
                l_prefix[available] = pi;
                l_length[available] = l_length[oldCode] + 1;
            }
            
            available++;
            if ((available > codeMask) && (available < 4096)){
                codeSize++;
                codeMask |= available;
            }
            
            if (known){
                // available goes back to eoi, so the next literal's entry lands in the unused eoi
                // slot and the first real new code is again clear + 2.
                if (code == clear){
                    available = eoi;
                    oldStart = pi;
                    codeSize = initCodeSize;
                    codeMask = initCodeMask;
                    pi = next;
                }else if (code == eoi){
                    pi = next;
                    break;
                }else if (code > clear){
                    int src = l_prefix[code];
                    int len = l_length[code];
                    pi = next;
                    for (int k = 0; k < len; k++, pi++){
                        l_pixels[pi] = l_pixels[src + k];
                    }
                    oldStart = next;
                }else{
                    l_pixels[next] = currentColorTable[code];
                    pi = next + 1;
                    oldStart = next;
                }
            }else{
                oldStart = pi;
                pi = next;
            }
            
            oldCode = code;
        }
        
        // Zero counts as transparent to the overlay, so pixels missing from a truncated frame
        // leave the canvas unchanged.
        for (int i = pi; i < npix; i++){
            // clear missing pixels
            l_pixels[i] = 0; 
        }
    }
    
    /**
     * Disposal 0 draws into canvas, so the frame persists into later ones. Disposal 2 and 3 draw
     * into a copy in workingCanvas and leave canvas as it was before this frame; with disposal 2
     * the overlay also zeros the frame's rectangle in canvas.
     */
    private int[] composeFrame(){
        int[] current;
        if (disposalMethod == 0){
            current = canvas;
        }else{
            if (workingCanvas == null){
                workingCanvas = new int[width * height];
            }
            System.arraycopy(canvas, 0, workingCanvas, 0, canvas.length);
            current = workingCanvas;
        }
        
        // The index-for-index overlay fits only a full-screen, non-interlaced frame; disposal 2
        // also needs the rectangle path because only that path clears canvas.
        if (interlaced || disposalMethod == 2 || frameX != 0 || frameY != 0 || frameWidth != width || frameHeight != height){
            overlayInterlacedFrame(current);
        }else{
            overlayFrame(current);
        }
        
        return current;
    }
    
    /**
     * A pixel of 0 is transparent, coming from the transparent index or from zero-fill; every
     * table color has alpha 0xFF and so is never 0.
     */
    private void overlayFrame(int[] current){
        final int[] pixels = this.framePixels;
        for (int i = 0; i < current.length; i++){
            int color = pixels[i];
            if (color != 0){
                current[i] = color;
            }
        }
    }
    
    private void overlayInterlacedFrame(int[] current){
        final int[] pixels = this.framePixels;
        int pass = 1;
        int inc = 8;
        int iline = 0;
        // Interlaced source row i maps to screen rows in four passes: every 8th row from 0, every
        // 8th from 4, every 4th from 2, every 2nd from 1. With frameHeight 10 the order is
        // 0,8,4,2,6,1,3,5,7,9.
        for (int i = 0; i < frameHeight; i++){
            int line = i;
            if (interlaced){
                if (iline >= frameHeight){
                    pass++;
                    switch (pass){
                        case 2: iline = 4; break;
                        case 3: iline = 2; inc = 4; break;
                        case 4: iline = 1; inc = 2; break;
                        default: break;
                    }
                }
                
                line = iline;
                iline += inc;
            }
            
            line += frameY;
            // Rows below the screen are dropped and each row is clipped at the right edge; k
            // starts each source row at frameWidth*i, so clipped pixels are just not read.
            if (line < height){
                int k = line * width;
                int dx = k + frameX; 		    //start of line in dest
                int dlim = dx + frameWidth; 	//end of dest line
                if ((k + width) < dlim){
                    dlim = k + width; 		    //past dest edge
                }
                
                k = frameWidth * i; 	        //start of line in source
                while (dx < dlim){
                    //map color and insert in destination
                    int color = pixels[k++];
                    if (color != 0){
                        current[dx] = color;
                    }
                    
                    if (disposalMethod == 2){
                        canvas[dx] = 0;
                    }
                    
                    dx++;
                }
            }
        }
    }
    
    private int readByte() throws IOException{
        final int curByte = input.read();
        if (curByte == -1){
            throw unexpectedEof;
        }
        return curByte;
    }
    
    /**
     * Loops because a read may return fewer bytes than asked; a zero length byte is the block
     * terminator and returns 0.
     */
    private int readBlock() throws IOException{
        int blockSize = input.read();
        if (blockSize == -1){
            throw unexpectedEof;
        }
        if (blockSize == 0){
            return 0;
        }
        
        int count = 0;
        while (count < blockSize){
            int n = input.read(blockBuffer, count, blockSize - count);
            if (n == -1){
                throw unexpectedEof;
            }
            count += n;
        }
        return blockSize;
    }
    
    /**
     * A short read counts as a format error. Example: RGB bytes 0x10, 0x20, 0x30 become
     * 0xFF302010.
     */
    private void readColorTable(int[] colorTable, int colorCount) throws IOException{
        int nbytes = 3 * colorCount;
        if (input.read(rgbBuffer, 0, nbytes) < nbytes){
            throw invalidFormat;
        }
        
        int i = 0;
        int j = 0;
        while (i < colorCount){
            colorTable[i] = (0xFF << 24)
                | ((rgbBuffer[j++] & 0xFF))
                | ((rgbBuffer[j++] & 0xFF) << 8)
                | ((rgbBuffer[j++] & 0xFF) << 16);
            i++;
        }
    }
    
    private void readExtension() throws IOException{
        int label = readByte();
        
        switch (label){
            case 0x01: // Plain Text Extension
            case 0xFE: // Comment Extension.
                skipBlocks();
                break;
            case 0xF9: // Graphic Control Extension
                readGraphicControl();
                break;
            case 0xFF: // Application Extension
                readBlock();
                String app = "";
                // The application identifier and code fill the first 11 bytes of the first
                // sub-block.
                for (int i = 0; i < 11; i++){
                    app += (char) blockBuffer[i];
                }
                if (app.equals("NETSCAPE2.0")){
                    readLoopCount();
                }else{
                    skipBlocks();
                }
                break;
            default:
                skipBlocks();
                break;
        }
    }
    
    private void readGraphicControl() throws IOException{
        readByte(); // block size
        
        int packedFields = readByte();
        // Disposal is bits 2 to 4 of the packed byte; only 2 and 3 change composing. The delay
        // field counts hundredths of a second and is scaled to milliseconds; a field of 1 gives 10
        // ms, which is under 20 and becomes 100.
        disposalMethod = (packedFields & 0x1C) >> 2; // Disposal
        if (disposalMethod != 2 && disposalMethod != 3){
            disposalMethod = 0; // treat all other methods as none
        }
        hasTransparency = (packedFields & 1) != 0;
        delay = readShort() * 10;
        if (delay < 20){
            delay = 100;
        }
        transparentIndex = readByte();
        readByte(); // Block sep
    }
    
    private int[] readImage() throws IOException{
        frameX = readShort(); // (sub)image position & size
        frameY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();
        
        int fields = readByte();
        hasLocalColorTable = (fields & 0x80) != 0; // 1 local color table  1 bit
        int bits = fields & 0x07; // local color table size
        // 2 << bits colors: bits 0 gives 2, bits 7 gives 256.
        int ncolors = 2 << bits;
        interlaced = (fields & 0x40) != 0;
        
        if (hasLocalColorTable){
            readColorTable(localColorTable, ncolors);
            activeColorTable = localColorTable;
        }else if (hasGlobalColorTable){
            activeColorTable = globalColorTable;
        }else{
            throw invalidFormat;
        }
        
        if (!hasTransparency){
            decodeLzw();
        }else{
            // Zeroing the transparent entry makes those pixels decode as 0, which the overlay
            // skips; the saved color is put back afterwards, because the table is shared with
            // later frames.
            int save = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0x00000000;
            decodeLzw();
            activeColorTable[transparentIndex] = save;
        }
        // Consumes any sub-blocks left after decoding, through the terminator, so the stream
        // stands at the next block.
        skipBlocks();
        
        int[] frame = composeFrame();
        decodedFrames++;
        return frame;
    }
    
    private void readLoopCount() throws IOException{
        while (readBlock() > 0){
            // Sub-block id 1 carries a 16-bit little-endian loop count; other sub-blocks are read
            // and discarded.
            if (blockBuffer[0] == 1){ // loop count sub-block
                int b1 = blockBuffer[1] & 0xff;
                int b2 = blockBuffer[2] & 0xff;
                loopCount = (b2 << 8) | b1;
            }
        }
    }
    
    private int readShort() throws IOException{
        int i1 = input.read();
        if (i1 == -1){
            throw unexpectedEof;
        }
        
        int i2 = input.read();
        if (i2 == -1){
            throw unexpectedEof;
        }
        
        // Low byte first, as in every GIF 16-bit field.
        return i1 | (i2 << 8);
    }
    
    private void openStream() throws IOException{
        if (input != null){
            input.close();
        }
        input = new BufferedInputStream(new FileInputStream(file), 32768);
    }
    
    private void resetFrameState(){
        disposalMethod = 0;
        hasTransparency = false;
        delay = 100;
        transparentIndex = 0;
    }
    
    private void reset(){
        hasMoreFrames = true;
        decodedFrames = 0;
        
        resetFrameState();
        Arrays.fill(canvas, 0);
    }
    
    private void skipBlocks() throws IOException{
        while (readBlock() > 0);
    }
    
    public int getDelay(){
        return delay;
    }
    
    public int getFrameCount(){
        return decodedFrames;
    }
    
    public int getHeight(){
        return height;
    }
    
    public int getWidth(){
        return width;
    }
    
    public int[] readNextFrame() throws IOException{
        // Block introducers are 0x2C for an image, 0x21 for an extension and 0x3B for the trailer;
        // stray 0x00 bytes are skipped. Extensions don't return, so the loop runs until an image
        // yields a frame.
        while (hasMoreFrames){
            int code = readByte();
            switch (code){
                case 0x2C: // Image separator
                    return readImage();
                case 0x21: // Extension
                    readExtension();
                    break;
                case 0x3B: // Gif terminator
                    hasMoreFrames = false;
                    break;
                case 0x00:
                    break;
                default:
                    throw invalidFormat;
            }
        }
        
        if (hasMoreFrames){
            if (decodedFrames == 0){
                throw new IOException("No GIF frames in file");
            }
        }else{
            // At the trailer the frame state and canvas are cleared, decodedFrames drops to 0 and
            // hasMoreFrames is set again.
            resetFrameState();
            reset();
            return null;
        }
        
        loopIndex++;
        if (loopCount != 0 && loopIndex >= loopCount){
            return null;
        }
        
        reset();
        openStream();
        input.skip(frameOffset);
        return readNextFrame();
    }
    
    public void open() throws IOException{
        openStream();
        
        String id = "";
        for (int i = 0; i < 6; i++){
            id += (char) readByte();
        }
        // The 6-byte signature is "GIF" plus a version; only the prefix is checked.
        if (!id.startsWith("GIF")){
            throw invalidFormat;
        }
        
        width = readShort();
        height = readShort();
        int fields = readByte();
        hasGlobalColorTable = (fields & 0x80) != 0; // global color table flag
        int nbits = fields & 0x07; // 3 bits
        int ncolors = 2 << nbits;
        
        readByte(); // background color index
        readByte(); // pixel aspect ratio
        
        // 6-byte signature plus 7-byte screen descriptor; a 256-color global table moves the
        // offset to 13 + 768 = 781.
        frameOffset = 6 + 7;
        if (hasGlobalColorTable){
            readColorTable(globalColorTable, ncolors);
            frameOffset += ncolors * 3;
        }
        
        if ((long) width * height > Integer.MAX_VALUE){
            throw invalidFormat;
        }
        canvas = new int[width * height];
        for (int i = 0; i < initialLengths.length; i++){
            initialLengths[i] = 1;
        }
        
        loopCount = 1;
        loopIndex = 0;
        reset();
    }
    
    public void close(){
        try{
            if (input != null){
                input.close();
            }
        }catch (IOException e){
        }
        
        input = null;
    }
}
