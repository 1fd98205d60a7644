package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes or decodes Base64 on the fly as bytes are read. One group is held in buffer at a time.
 */
public class Base64InputStream extends FilterInputStream {

    // we are either encoding or decoding
    private boolean encoding;

    // lookup table used for decoding
    private byte[] decodabet;

    // whether encoded output is broken into lines
    private boolean breakLines;

    // encoding or decoding options
    private int options;

    // encoding buffer
    private byte[] buffer;

    // buffer length
    private int bufferSize;

    // location to read from in buffer
    private int bufferPos;

    // how much useful data is in the buffer
    private int bufferLength;

    // number of bytes since newline
    private int lineLength;

    /**
     * Create decoding instance of <code>Base64InputStream</code>.
     *
     * @param in   base64 encoded, input stream
     */
    public Base64InputStream( InputStream in ) {
        this(in,0);
    }

    /**
     * Create <code>Base64InputStream</code> for encoding or decoding.
     *
     * @param in     base64 or other input stream
     * @param options  encoding or decoding options
     *
     * @see Base64Codec
     */
    public Base64InputStream( InputStream in, int options ) {

        super( in );

        this.options     = options;
        // Option bit 1 selects encoding, and bit 8 adds line breaks to encoded output. Encoding
        // turns 3 input bytes into 4 characters, and decoding turns 4 characters into up to 3
        // bytes.
        breakLines       = (options&8) > 0;
        encoding         = (options&1) > 0;
        bufferSize       = encoding ? 4 : 3;
        buffer           = new byte[bufferSize];
        // -1 marks the buffer as empty, so the next read refills it.
        bufferPos        = -1;
        lineLength       = 0;
        decodabet        = Base64Codec.getDecodabet(options);
    }

    /**
     * Read one byte from the input stream, encoding or decoding is performed on the fly.
     *
     * @return  integer value of the read character
     *
     * @throws java.io.IOException  if an I/O error occurs
     */
    @Override
    public int read() throws IOException {

        if ( bufferPos < 0 ) {

            // encoding
            if ( encoding ) {
                byte[] b3 = new byte[3];
                int numBinaryBytes = 0;
                for ( int i = 0; i < 3; i++ ) {
                    int b = in.read();
                    if ( b >= 0 ) {
                        b3[i] = (byte)b;
                        numBinaryBytes++;
                    } else {
                        break;              // out of for loop
                    }
                }
                // A short final group of 1 or 2 bytes still yields 4 characters, with padding
                // added by encode3to4.
                if ( numBinaryBytes > 0 ) {
                    Base64Codec.encode3to4(b3, 0, numBinaryBytes, buffer, 0, options);
                    bufferPos    = 0;
                    bufferLength = 4;
                } else {
                    return -1;
                }
            }              // end if: encode

            // decoding
            else {

                // read possibly 4 bytes
                byte[] b4 = new byte[4];
                int numBinaryBytes = 0;
                int i = 0;
                for ( i = 0; i < 4; ) {
                    int b = 0;
                    // skip white space
                    do {
                        b = in.read();
                    } while ( b >= 0 && decodabet[b&0x7f] <= -5 );
                    if ( b >= 0 ) {
                        b4[i++] = (byte)b;
                    } else {
                        break;              // out of for loop
                    }
                }

                // Only complete 4-character groups are decoded. An empty stream returns -1, and a
                // partial final group throws.
                if ( i == 4 ) {        // should now have 4 valid bytes
                    numBinaryBytes = Base64Codec.decode4to3(b4, 0, buffer, 0, options);
                    bufferPos      = 0;
                    // Padding in the last group makes decode4to3 return fewer than 3 bytes.
                    bufferLength   = numBinaryBytes;
                } else if ( i == 0 ) {
                    return -1;
                } else {               // should not get here because it takes a least 2 digits to make 1 valid byte
                    throw new IOException("Improperly padded Base64 input.");
                }
            }

        }

        // Got data?
        if ( bufferPos >= 0 ) {

            // End of buffer is end of stream.
            if ( bufferPos >= bufferLength ) {
                return -1;
            }

            // When encoding, we must break lines every 76 characters.
            if ( encoding && breakLines && lineLength >= 76 ) {
                lineLength = 0;
                return '\n';
            } else {
                lineLength++;
                int b = buffer[bufferPos++];
                // The buffer is marked empty only after all bufferSize bytes are used.
                if ( bufferPos >= bufferSize ) {
                    bufferPos = -1;
                }
                return b & 0xFF;     // Strip all but lower byte; it may be sign-extended.
            }
        } else {
            throw new IOException("Error in Base64 code reading stream.");
        }
    }

    /**
     * Read up to <code>len</code> bytes into array starting at the given <code>offset</code>.
     *
     * @param buffer  destination array.
     * @param offset  start position.
     * @param len     maximal number of characters read.
     *
     * @return          the total number of bytes/characters read
     *
     * @throws java.io.IOException  if an I/O error has occurs
     */
    @Override
    public int read( byte[] buffer, int offset, int len ) throws IOException {

        // Loops over single-byte read(). The parameter shadows the buffer field. Returns -1 only
        // when nothing was read, otherwise the count copied.
        int i;
        for ( i = 0; i < len; i++ ) {
            int b = read();
            if ( b >= 0 ) {
                buffer[offset + i] = (byte)b;
            } else if ( i == 0 ) {
                return -1;
            } else {
                break;  // Out of 'for' loop.
            }
        }

        return i;     // Must be data we have read
    }
}
