/*
 * Compresses an indexed-color pixel buffer into GIF image data: a minimum code size byte,
 * variable-width LZW codes packed least significant bit first into length-prefixed sub-blocks, and
 * a zero terminator. encode drives compress, which looks up prefix-plus-pixel strings in an
 * open-addressing hash table. writeCode packs each code and widens the code size as the table
 * grows; writeByte and flushPacket cut the bytes into sub-blocks.
 */
package galvorio;

import java.io.IOException;
import java.io.OutputStream;

class LzwEncoder {
    private int width;
    private int height;
    private int pixelIndex;
    private int remainingPixels;
    private byte pixels[];
    private int minCodeSize;
    int initCodeSize;
    
    LzwEncoder(int width, int height, byte[] pixels, int colorDepth) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        // The minimum code size is never below 2, so codes start at least 3 bits wide even for
        // 1-bit images.
        this.minCodeSize = Math.max(2, colorDepth);
    }
    
    static final int EOF = -1;
    
    int maxBits = 12;
    int maxTableSize = 1 << maxBits;
    int clearCode;
    int endOfInfoCode;
    /**
     * Parallel arrays: hashKeys holds a prefix-and-pixel key or -1 when free, and hashCodes holds
     * the code assigned at the same slot.
     */
    int[] hashKeys = new int[5003];
    int[] hashCodes = new int[5003];
    int hashSize = hashKeys.length;
    int nextCode = 0;
    int currentCodeSize;
    
    int codeMask;
    boolean clearPending = false;
    
    int bitBuffer = 0;
    int bitCount = 0;
    int[] bitMasks = {0, 0x01, 0x03, 0x07, 0x0F,
                      0x1F, 0x3F, 0x7F, 0xFF,
                      0x1FF, 0x3FF, 0x7FF, 0xFFF,
                      0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF};
    
    private int readPixel() {
        if (remainingPixels == 0) return EOF;
        --remainingPixels;
        byte pix = pixels[pixelIndex++];
        return pix & 0xff;
    }
    
    final int bitMask(int bits) { return (1 << bits) - 1; }
    
    
    //Update and write a byte to the current packet, flushing it if necessary.
    byte[] packetBuffer = new byte[256]; // packet buffer
    int bufferLength = 0;
    /**
     * A sub-block is sent once 254 bytes are queued, below the 255 its length byte allows.
     */
    void writeByte(byte aByte, OutputStream out) throws IOException {
        packetBuffer[bufferLength++] = aByte;
        if (bufferLength >= 254) flushPacket(out);
    }
    
    //Reset the dictionary and write a clear code.
    void resetEncoder(OutputStream out) throws IOException {
        clearHashTable(hashSize);
        nextCode = clearCode + 2;
        clearPending = true;
        writeCode(clearCode, out);
    }
    
    void clearHashTable(int aSize) {
        int i;
        for (i = 0; i < aSize; i++)
            hashKeys[i] = -1;
    }
    
    //Actual LZW encoding
    void compress(int aInitBitSize, OutputStream out) throws IOException {
        int fcode;
        int ent;
        int c;
        int i, j, k;
        initCodeSize = aInitBitSize;
        clearPending = false;
        currentCodeSize = initCodeSize;
        codeMask = bitMask(currentCodeSize);
        // Example: minCodeSize 8 gives 9-bit initial codes, clear 256, end 257, first free code
        // 258.
        clearCode = 1 << (initCodeSize - 1);
        endOfInfoCode = clearCode + 1;
        nextCode = clearCode + 2;
        bufferLength = 0;
        
        // k ends as 8 minus the four doublings from 5003 past 65536, so 4. The index (c << 4) ^
        // ent stays under 4096 for 8-bit pixels and codes below 4096, inside the 5003 slots.
        k = hashSize;
        i = 0;
        while (k < 65536) {
            k = k * 2;
            ++i;
        }
        k = 8 - i;
        
        clearHashTable(hashSize);
        writeCode(clearCode, out);
        
        ent = readPixel();
        
        while (true) {
            c = readPixel();
            if (c == EOF) break;
            // The key is pixel * 4096 + prefix code, unique for each pair because codes stay under
            // 4096.
            fcode = (c << maxBits) + ent;
            i = (c << k) ^ ent;
            if (hashKeys[i] == fcode) {
                ent = hashCodes[i];
                continue;
            } else if (hashKeys[i] >= 0) {
                // Collisions probe backwards by hashSize - i with wraparound until the key or a
                // free slot turns up; a hit extends the current string without emitting a code.
                j = hashSize - i;
                if (i == 0) j = 1;
                while (true) {
                    i = i - j;
                    if (i < 0) i += hashSize;
                    
                    if (hashKeys[i] == fcode) {
                        ent = hashCodes[i];
                        break;
                    } else if (hashKeys[i] < 0) {
                        break;
                    }
                }
                
                if (hashKeys[i] == fcode) continue;
            }
            writeCode(ent, out);
            
            if (nextCode < maxTableSize) {
                hashCodes[i] = nextCode;
                hashKeys[i] = fcode;
                nextCode += 1;
            } else {
                resetEncoder(out);
            }
            ent = c;
        }
        writeCode(ent, out);
        writeCode(endOfInfoCode, out);
    }
    
    void encode(OutputStream out) throws IOException {
        out.write(minCodeSize);
        
        remainingPixels = width * height;
        pixelIndex = 0;
        
        compress(minCodeSize + 1, out);
        
        out.write(0);
    }
    
    //Flush the packet to the stream, and reset the accumulator.
    void flushPacket(OutputStream out) throws IOException {
        if (bufferLength > 0) {
            out.write(bufferLength);
	    	out.write(packetBuffer, 0, bufferLength);
            bufferLength = 0;
        }
    }
    
    //Append a code to the bit buffer and move completed bytes into the current packet.
    void writeCode(int aCode, OutputStream out) throws IOException {
        int i;
        
        // Keeps only the bitCount pending bits and puts the new code above them; full bytes leave
        // from the low end.
        bitBuffer = bitBuffer & bitMasks[bitCount];
        if (bitCount > 0) {
            bitBuffer = bitBuffer | (aCode << bitCount);
        } else {
            bitBuffer = aCode;
        }
        
        bitCount += currentCodeSize;
        
        //Each time enough bits for a byte (or more) are accumulated,
        //output them.
        
        while (bitCount >= 8) {
            i = bitBuffer & 0xFF;
            writeByte((byte) i, out);
            bitBuffer = bitBuffer >> 8;
            bitCount -= 8;
        }
        
        //If the next entry is going to be too big for the code size,
        //then increase it, if possible.
        
        if (nextCode > codeMask || clearPending) {
            if (clearPending) {
                currentCodeSize = initCodeSize;
                codeMask = bitMask(currentCodeSize);
                clearPending = false;
            } else {
                currentCodeSize += 1;
                codeMask = (currentCodeSize == maxBits) ? maxTableSize : bitMask(currentCodeSize);
            }
        }
        
        // At the end code, the last partial byte goes out padded with zero bits and the packet is
        // flushed.
        if (aCode == endOfInfoCode) {
            while (bitCount > 0) {
                i = bitBuffer & 0xFF;
                writeByte((byte) i, out);
                bitBuffer = bitBuffer >> 8;
                bitCount -= 8;
            }
            flushPacket(out);
        }
    }
}
