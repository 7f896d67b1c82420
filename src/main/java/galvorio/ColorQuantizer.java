/*
 * Builds a 256-colour palette from packed 3-byte pixels by training 256 neurons toward sampled
 * colours, then maps any colour to its nearest palette index. process() runs the steps in the
 * order they need. learn moves the neurons on a 12-bit scale, unbiasNetwork scales them to 0..255
 * and records each neuron's number, sortByGreen sorts by green and fills netIndex, and getColormap
 * emits the palette. searchIndex relies on that sort and on netIndex, so it gives meaningful
 * results only after process. network, bias, freq and radPower are mutable state shared across
 * these steps.
 */
package galvorio;

// Colour quantization with a self-organising neural network, producing a 256-entry colour map
class ColorQuantizer {

    protected int learningRate;
    protected int[] netIndex = new int[256]; // for network lookup
    protected int[] bias = new int[256]; // bias and freq arrays for learning
    protected int[] freq = new int[256];
    protected int[] radPower = new int[32]; // radpower for precomputation
    protected byte[] pixels;
    protected int pixelLength;
    protected int sampleFactor;
    /**
     * Each neuron is {b, g, r, number}. The channels use a 0..4080 scale (a byte value shifted
     * left 4) until unbiasNetwork runs, and slot 3 is filled only there.
     */
    protected int[][] network;
    public ColorQuantizer(byte[] pixels, int pixelLength, int sampleFactor) {

        this.pixels = pixels;
        this.pixelLength = pixelLength;
        this.sampleFactor = sampleFactor;

        network = new int[256][];
        for (int i = 0; i < 256; i++) {
            network[i] = new int[4];
            // Starts the neurons as an even grey ramp with j = i*16, so neuron 0 is 0 and neuron
            // 255 is 4080. Every freq starts at 256 and every bias at 0.
            int j = (i << 12) / 256;
            network[i][2] = network[i][1] = network[i][0] = j;
            freq[i] = 256;
            bias[i] = 0;
        }
    }

    /**
     * Pulls the neurons within rad positions of i toward the sample, excluding i itself, which
     * alterSingle moves. It steps outward on both sides at once, and radPower[m] gives a weight
     * that falls as the distance m grows. lo and hi are exclusive bounds clamped to -1 and 256,
     * which keeps the touched indices within 0..255.
     */
    protected void alterNeighbours(int rad, int i, int b, int g, int r) {

        int lo = i - rad;
        if (lo < -1) {
            lo = -1;
        }
        int hi = i + rad;
        if (hi > 256) {
            hi = 256;
        }

        int j = i + 1;
        int k = i - 1;
        int m = 1;
        while ((j < hi) || (k > lo)) {
            int a = radPower[m++];
            if (j < hi) {
                int[] p = network[j++];
                try {
                    // radPower already holds alpha times a factor of up to 256, so dividing by
                    // 262144 (1024*256) turns it into a fraction. At the start radPower[1] is
                    // 1024*255, which moves a neuron about 255/256 of the way toward the sample.
                    p[0] -= (a * (p[0] - b)) / 262144;
                    p[1] -= (a * (p[1] - g)) / 262144;
                    p[2] -= (a * (p[2] - r)) / 262144;
                } catch (Exception e) {
                }
            }
            if (k > lo) {
                int[] p = network[k--];
                try {
                    p[0] -= (a * (p[0] - b)) / 262144;
                    p[1] -= (a * (p[1] - g)) / 262144;
                    p[2] -= (a * (p[2] - r)) / 262144;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Moves the winning neuron alpha/1024 of the way toward the sample. alpha starts at 1024, so
     * the earliest samples place it almost exactly on the colour.
     */
    protected void alterSingle(int alpha, int i, int b, int g, int r) {
        int[] n = network[i];
        n[0] -= (alpha * (n[0] - b)) / 1024;
        n[1] -= (alpha * (n[1] - g)) / 1024;
        n[2] -= (alpha * (n[2] - r)) / 1024;
    }

    /**
     * index inverts slot 3, mapping each neuron number to its sorted position. The palette is
     * therefore written in number order: entry n takes bytes 3n..3n+2 in b, g, r order, and values
     * above 127 become negative Java bytes. unbiasNetwork must run first.
     */
    public byte[] getColormap() {
        // colorMap length=3*256
        byte[] colorMap = new byte[3 * 256];
        int[] index = new int[256];
        for (int i = 0; i < 256; i++) {
            index[network[i][3]] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            int k = index[i];
            colorMap[j++] = (byte) (network[k][0]);
            colorMap[j++] = (byte) (network[k][1]);
            colorMap[j++] = (byte) (network[k][2]);
        }
        return colorMap;
    }

    protected int contest(int b, int g, int r) {
        // finds closest neuron (min dist) and updates freq
        // finds best neuron (min dist-bias) and returns position
        // for frequently chosen neurons, freq[i] is high and bias[i] is negative
        // bias[i] = gamma*((1/netWORKSIZE)-freq[i])

        int bestd = 0x7FFFFFFF;
        // Starting at Integer.MAX_VALUE guarantees that the first neuron's distances replace these
        // values, so bestpos is a real index after the loop.
        int bestbiasd = bestd;
        int bestpos = -1;
        int bestbiaspos = bestpos;

        for (int i = 0; i < 256; i++) {
            int[] n = network[i];
            int dist = n[0] - b;
            if (dist < 0) {
                dist = -dist;
            }
            int a = n[1] - g;
            if (a < 0) {
                a = -a;
            }
            dist += a;
            a = n[2] - r;
            if (a < 0) {
                a = -a;
            }
            dist += a;
            if (dist < bestd) {
                bestd = dist;
                bestpos = i;
            }
            // bias is held at 2^16 per unit of distance and shifted down 12 bits here. A neuron
            // that keeps winning builds up a negative bias and is penalised, which gives idle
            // neurons a chance.
            int biasdist = dist - ((bias[i]) >> 12);
            if (biasdist < bestbiasd) {
                bestbiasd = biasdist;
                bestbiaspos = i;
            }

            // Each neuron's freq decays by freq/1024 and that amount is added to its bias, so
            // every bias drifts upward between wins.
            int betafreq = (freq[i] >> 10);
            freq[i] -= betafreq;
            bias[i] += (betafreq << 10);
        }

        // Only the neuron nearest by plain distance gets the frequency boost and the bias cut,
        // while the returned winner is chosen by biased distance, so the two positions can differ.
        freq[bestpos] += 64;
        bias[bestpos] -= 65536;

        return (bestbiaspos);
    }

    /**
     * Selection sort of the whole network by green (slot 1). All four slots are swapped, so each
     * neuron keeps its number in slot 3. During the scan, netIndex records a starting search
     * position for every green value 0..255.
     */
    public void sortByGreen() {
        int previouscol = 0;
        int smallpos;
        int smallval;
        int startpos = 0;
        int i = 0;
        while (i < 256) {
            // find smallest in i..network_size-1
            int[] p = network[i];
            smallval = p[1];
            smallpos = i;
            int j = i + 1;
            int q;
            while (j < 256) {
                q = network[j][1];
                if (q < smallval) {
                    smallpos = j;
                    smallval = q;
                }
                j++;
            }
            q = smallpos;
            // swap p (i) and q (smallpos) entries
            if (i != smallpos) {
                j = network[q][0];
                network[q][0] = p[0];
                p[0] = j;
                j = network[q][1];
                network[q][1] = p[1];
                p[1] = j;
                j = network[q][2];
                network[q][2] = p[2];
                p[2] = j;
                j = network[q][3];
                network[q][3] = p[3];
                p[3] = j;
            }
            // smallval entry is now in position i
            if (smallval != previouscol) {
                // Closes the previous run of equal green values at the midpoint between its start
                // and the next run's start. Green values absent in between point at i. For
                // example, with green 40 at positions 10..13 and green 43 at 14: netIndex[40] =
                // (10+14)>>1 = 12, and netIndex[41] = netIndex[42] = 14.
                netIndex[previouscol] = (startpos + i) >> 1;
                for (j = previouscol + 1; j < smallval; j++) {
                    netIndex[j] = i;
                }
                previouscol = smallval;
                startpos = i;
            }
            i++;
        }
        // Closes the last run and points every higher green value at the final position, 255.
        netIndex[previouscol] = (startpos + 255) >> 1;
        for (int j = previouscol + 1; j < 256; j++) {
            netIndex[j] = 255;
        }
    }

    /**
     * Trains on samplePixels samples. For each sample, contest picks a winner, which then moves
     * toward the sample along with its neighbours. Every delta samples, alpha shrinks by
     * 1/alphadec and the radius by 1/30, so later samples make smaller and more local changes.
     */
    public void learn() {

        int alphadec;

        int biasRadius = 2048; // radius 32 biased by 6 bits

        final int radiusDec = 30; // factor of 1/30 each cycle

        int i;
        int j;
        int b;
        int g;
        int r;

        // Inputs under 1509 bytes (3*503, fewer than 503 pixels) drop to sampleFactor 1, and step
        // 3 below then visits every pixel in order.
        if (this.pixelLength < 1509) {
            this.sampleFactor = 1;
        }

        this.learningRate = 30 + (sampleFactor - 1) / 3;
        final byte[] p = pixels;
        final int lengthCount = pixelLength;
        // For example, pixelLength 30000 with sampleFactor 10 gives 1000 samples, delta 10 and
        // alphadec 33, so the decay runs every 10 samples.
        final int samplePixels = pixelLength / (3 * sampleFactor);

        int delta = samplePixels / 100;
        int alpha = 1024;

        int step;
        // Larger inputs step by 3 times one of the primes 499, 491, 487 or 503, choosing the first
        // that does not divide pixelLength. For pixelLength 30000, 30000 % 499 = 60, so the step
        // is 1497.
        if (pixelLength < 1509) {
            step = 3;
        } else if ((pixelLength % 499) != 0) {
            step = (3 * 499);
        } else if ((pixelLength % 491) != 0) {
            step = (3 * 491);
        } else if ((pixelLength % 487) != 0) {
            step = (3 * 487);
        } else {
            step = (3 * 503);
        }

        alphadec = 30 + ((sampleFactor - 1) / 3);

        for (int rad = 0; rad < 32; rad++) {
            // Initial weights for radius 32 fall off quadratically: radPower[0] = 1024*256 =
            // 262144 and radPower[31] = 1024*((1024-961)*256/1024) = 1024*15.
            radPower[rad] = alpha * (((32 * 32 - rad * rad) * 256) / (32 * 32));
        }

        i = 0;
        int rad = 32;
        for (int c = 0; i < samplePixels;) {
            // Reads the bytes as b, g, r at offset c, masks off sign extension, and shifts left 4
            // onto the network's 0..4080 scale.
            b = (p[0 + c] & 0xff) << 4;
            g = (p[1 + c] & 0xff) << 4;
            r = (p[2 + c] & 0xff) << 4;
            j = contest(b, g, r);

            alterSingle(alpha, j, b, g, r);
            if (rad != 0) {
                alterNeighbours(rad, j, b, g, r); // alter neighbours
            }

            c += step;
            // Wraps the offset back into the buffer instead of reading past its end.
            if (c >= lengthCount) {
                c -= this.pixelLength;
            }
            i++;
            // delta is 0 when there are fewer than 100 samples. Forcing it to 1 avoids a division
            // by zero and makes the decay run after every sample.
            if (delta == 0) {
                delta = 1;
            }
            if (i % delta == 0) {
                alpha -= alpha / alphadec;
                biasRadius -= biasRadius / radiusDec;
                // biasRadius carries 6 extra bits, so 2048 >> 6 gives 32. After the first decay,
                // 2048 - 68 = 1980 gives rad 30. Once rad reaches 1 or less it becomes 0, and only
                // the winner moves.
                rad = biasRadius >> 6;
                if (rad <= 1) {
                    rad = 0;
                }
                for (j = 0; j < rad; j++) {
                    radPower[j] = alpha * (((rad * rad - j * j) * 256) / (rad * rad));
                }
            }
        }
    }

    /**
     * Walks up with i and down with j from netIndex[g] through the green-sorted network at the
     * same time. Once the green gap alone reaches bestd, nothing further in that direction can be
     * closer, so that direction stops. Distance is the sum of the absolute channel differences,
     * and the result is slot 3, the neuron's number, which is also its position in getColormap.
     */
    public int searchIndex(int b, int g, int r) {
        // Search for BGR values 0..255 (after net is unbiased) and return colour index

        int bestd = 1000; // biggest possible dist is 256*3
        int best = -1;
        int i = netIndex[g]; // index on g
        int j = i - 1; // start at netIndex[g] and work outwards

        while ((i < 256) || (j >= 0)) {
            if (i < 256) {
                int[] p = network[i];

                int dist = p[1] - g; // inx key
                if (dist >= bestd) {
                    i = 256; // stop iter
                } else {
                    i++;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    int a = p[0] - b;
                    if (a < 0) {
                        a = -a;
                    }
                    dist += a;
                    // Red is added only while green plus blue still beat bestd, which skips work
                    // for clear losers.
                    if (dist < bestd) {
                        a = p[2] - r;
                        if (a < 0) {
                            a = -a;
                        }
                        dist += a;
                        if (dist < bestd) {
                            bestd = dist;
                            best = p[3];
                        }
                    }
                }
            }
            if (j >= 0) {
                int[] p = network[j];
                int dist = g - p[1]; // inx key - reverse dif
                if (dist >= bestd) {
                    j = -1; // stop iter
                } else {
                    j--;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    int a = p[0] - b;
                    if (a < 0) {
                        a = -a;
                    }
                    dist += a;
                    if (dist < bestd) {
                        a = p[2] - r;
                        if (a < 0) {
                            a = -a;
                        }
                        dist += a;
                        if (dist < bestd) {
                            bestd = dist;
                            best = p[3];
                        }
                    }
                }
            }
        }
        return (best);
    }

    public byte[] process() {
        learn();
        unbiasNetwork(); // Unbias network to give byte values 0..255 and record position i to prepare for sort
        sortByGreen(); // Insertion sort of network and building of netIndex[0..255]
        return getColormap(); // Output colour map
    }

    public void unbiasNetwork() {
        for (int i = 0; i < 256; i++) {
            int[] p = network[i];
            // Shifts from the 0..4080 learning scale down to the byte range, so 4080 >> 4 gives
            // 255.
            p[0] >>= (12 - 8);
            p[1] >>= (12 - 8);
            p[2] >>= (12 - 8);
            p[3] = i; // record colour no
        }
    }

}
