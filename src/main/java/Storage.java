import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

/**
 * Handles persistent storage of game data (save games, options) using
 * Mobile Information Device Profile Record Management Store (RMS), and
 * handles loading game tables from the game data files.
 */
public final class Storage
{
    public static byte[] flags = new byte[5];
    public static byte[] ratings = new byte[10];
    public static byte[] records = new byte[10];
    public static char[] playerName = new char[8];
    public static char[][] characterNames = new char[5][8];
    public static int[] parTimes = new int[5];
    public static byte stageLost;

    // Is RMS loaded?
    public static boolean loadOk;

    // Player data
    public static int score;
    public static int totalTime;

    // Load/Save Buffer
    public static byte[] saveBuffer = new byte[102];

    // Time tick
    public static long lastTickTime;

    // Scratch buffer for temp storage
    public static byte[] scratchBuffer = new byte[10];

    // Sound On/Off
    public static boolean soundOn = false;

    // Difficulty setting
    public static int difficulty = 1;

    // Options buffer
    public static byte[] optionsBuffer = new byte[2];

    // Timer paused
    public static boolean paused = false;
    public static long elapsedAtPause = 0L;

    /**
     * Save current player data on the Record Store.
     *
     * @return true if the data was written, false if not
     */
    public static boolean saveGame()
    {
        // Save layout: bytes 0-3 score, 4-7 total time, 8-17 ratings, 18-27 records, 28-32 flags,
        // 33-40 player name, 41-80 five character names, 81 stage lost, 82-101 five par times.
        // Total 102 matches the saveBuffer length, so any new field must grow the buffer and keep
        // loadGame in step.
        writeInt( saveBuffer,  0, score);                   // Score
        writeInt( saveBuffer,  4, totalTime);               // Total time in seconds

        for(int i=0;i<10;i++)
        {
            saveBuffer[ 8+i] = ratings[i]; 					// Ratings
            saveBuffer[18+i] = records[i];                  // Level records
        }

        for(int i=0;i<5;i++)
        {
            saveBuffer[28+i] = flags[i];						// Flags
        }

        for(int i=0;i<8;i++)
        {
            // Only the low byte of each char is kept, so names round-trip unchanged only for
            // characters up to 255.
            saveBuffer[33+i] = (byte)playerName[i]; 		// Player name
        }

        for(int n=0;n<5;n++)
        {
            for(int i=0;i<8;i++)
            {
                saveBuffer[41+n*8+i]= (byte)characterNames[n][i];		// Character name
            }
        }

        for(int i=0;i<5;i++)
        {
            // Par times start at 82 because byte 81 holds the stage-lost flag; five ints end
            // exactly at byte 101.
            writeInt( saveBuffer, 82+i*4, parTimes[i] ); 	// Par time
        }

        saveBuffer[81] = stageLost;						// A stage was lost

        return writeRecord("save.dat", saveBuffer, saveBuffer.length );
    }

    /**
     * Load saved game from the Record Store.
     */
    public static void loadGame()
    {
        // The fields below are decoded even when the read fails, so on a missing record they take
        // whatever saveBuffer already holds, all zeros on a first run.
        loadOk = readRecord( "save.dat", saveBuffer);

        score = readInt( saveBuffer, 0 );
        totalTime = readInt( saveBuffer, 4 );

        for(int i=0;i<10;i++)
        {
            ratings[i] = saveBuffer[ 8+i];
            records[i] = saveBuffer[18+i];
        }

        for(int i=0;i<5;i++)
        {
            flags[i] = saveBuffer[28+i];
        }

        for(int i=0;i<8;i++)
        {
            playerName[i] = (char)saveBuffer[33+i];
        }

        for(int i=0;i<5;i++)
        {
            parTimes[i] = readInt( saveBuffer, 82+i*4 );
        }

        for(int n=0;n<5;n++)
        {
            for(int i=0;i<8;i++)
            {
                characterNames[n][i] = (char)saveBuffer[41+n*8+i];
            }
        }

        stageLost = saveBuffer[81];
    }

    /**
     * Parse level data from levels.bin resource file.
     *
     * @param level the level to load
     * @return 2D byte array of level data
     */
    public static byte[][] loadLevel( int level )
    {
        byte[] filebuf = new byte[4096];

        byte[] data = null;
        try
        {
            InputStream is = TwentyFour.midlet.getClass().getResourceAsStream("/levels.bin");
            try
            {
                // Skips the 4-byte header and then one 4-byte offset entry per earlier level;
                // level 2 skips 4 + 8 = 12 bytes, leaving the stream on that level's offset.
                int l = 4 + (level<<2);
                // read may return fewer bytes than asked, so the loop runs until the full count is
                // consumed, in chunks no larger than filebuf.
                while( l > 0 ) { int k = l < filebuf.length ? l : filebuf.length; l -= is.read(filebuf, 0, k); }

                // The index offset is big-endian, unlike the little-endian ints used in the save
                // buffer and tables.
                l = (((is.read() & 255) << 24) | ((is.read() & 255) << 16) | ((is.read() & 255) << 8) | (is.read() & 255));
                // The offset counts from the end of the entry just read, not from the start of the
                // file.
                while( l > 0 ) { int k = l < filebuf.length ? l : filebuf.length; l -= is.read(filebuf, 0, k); }

                data = new byte[((is.read() & 255) << 24) | ((is.read() & 255) << 16) | ((is.read() & 255) << 8) | (is.read() & 255)];

                l = 1;
                int j = 0;
                // A read of -1 makes l negative and stops the loop, leaving the rest of data zero.
                while( j < data.length && l > 0 ) { j += l = is.read(data, j, data.length-j); }
            }
            finally
            {
                is.close();
                System.gc();
            }
        }
        catch( IOException e )
        {
        }

        // Byte 0 is the width and byte 1 the height; cells follow row by row from index 2. If the
        // load threw, data is still null and this line throws.
        byte[][] lvl = new byte[data[1]][data[0]];
        int i=2;
        for( int y=0;y<lvl.length;y++ )
        {
            for( int x=0;x<lvl[0].length;x++ )
            {
                lvl[y][x] = data[i];
                i++;
            }
        }

        return lvl;
    }

    /**
     * Load options data from the Record Store.
     *
     * @return true if the options were read, false if defaults were used
     */
    public static boolean loadOptions()
    {
        if( readRecord("opts.dat", optionsBuffer))
        {
            // Any stored value other than 1 counts as sound off.
            soundOn = ( optionsBuffer[0] == 1 );
            difficulty = optionsBuffer[1];

            return true;
        }
        else
        {
            // Default options
            soundOn = false;
            // The default difficulty here is 0, while the field initialiser uses 1.
            difficulty = 0;

            return false;
        }
    }

    /**
     * Load language data tables from the resources.
     */
    public static void loadText()
    {
        // Load string tables from language text files
        String lang = TwentyFour.midlet.getAppProperty("LANG");
        // Without a LANG property the English tables are used, giving /mtEN.dat and /gtEN.dat.
        if( lang == null ) lang = "EN";

        Input.menuFont.loadStringTable("/mt"+lang+".dat");
        Input.textFont.loadStringTable("/gt"+lang+".dat");
    }

    /**
     * Save options data to the Record Store.
     *
     * @return true if the options were written, false if not
     */
    public static boolean saveOptions()
    {
        optionsBuffer[0] = (soundOn) ? (byte)1 : (byte)0;	// Sound On/Off
        optionsBuffer[1] = (byte)difficulty;				// Difficulty setting

        return writeRecord("opts.dat", optionsBuffer, optionsBuffer.length);
    }

    private static void writeInt( byte[] outputbuf, int pos, int value )
    {
        // Little-endian: 0x01020304 is stored as 04 03 02 01. The cast to byte keeps the low 8
        // bits, so the sign of the top shift does not matter.
        outputbuf[pos+0] = (byte)(value & 0xFF);
        outputbuf[pos+1] = (byte)((value & 0xFF00) >> 8);
        outputbuf[pos+2] = (byte)((value & 0xFF0000) >> 16);
        outputbuf[pos+3] = (byte)((value & 0xFF000000) >> 24);
    }

    private static int readInt( byte[] inputbuf, int pos )
    {
        // Masking with 255 undoes byte sign extension before shifting; readInt exactly reverses
        // writeInt.
        return (inputbuf[pos+0]&255) | ((inputbuf[pos+1]&255)<<8) | ((inputbuf[pos+2]&255)<<16) | ((inputbuf[pos+3]&255)<<24);
    }

    private static boolean readRecord( String recordname, byte[] inputbuf )
    {
        try
        {
            // The store is created if absent, so a first run reaches getRecord, which fails on the
            // empty store and yields false.
            RecordStore rs = RecordStore.openRecordStore( recordname, true );
            try
            {
                // Record id 1 is assumed to be the only record; the buffer must be at least as
                // long as the stored record.
                rs.getRecord( 1, inputbuf, 0 );
            }
            finally
            {
                rs.closeRecordStore();
            }
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    private static boolean writeRecord( String recordname, byte[] outputbuf, int len )
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore( recordname, true );
            try
            {
                // The first write adds record 1; later writes overwrite it, so each store holds
                // one record.
                if(rs.getNumRecords() == 0)
                {
                    rs.addRecord( outputbuf, 0, len );
                }
                else
                {
                    rs.setRecord( 1, outputbuf, 0, len );
                }
            }
            finally
            {
                rs.closeRecordStore();
            }
            return true;
        }
        catch( Exception e )
        {
            return false;
        }
    }

    /**
     * Load short array parsed from individual game data resource files.
     *
     * @param filename the resource file to load from
     * @param tableIndex the index of the table to load from the resource
     * @return short array of the game data
     */
    public static short[] loadShorts( String filename, int tableIndex )
    {
        byte[] data = loadResource( filename, tableIndex );

        short[] outputtable = new short[data.length>>1];
        for( int i=0;i<outputtable.length;i++ )
        {
            // Each pair of bytes forms one little-endian short; an odd final byte is ignored.
            outputtable[i] = (short)((data[(i<<1)+0]&255) | ((data[(i<<1)+1]&255)<<8));
        }

        return outputtable;
    }

    /**
     * Load integer array parsed from individual game data resource files.
     *
     * @param filename the resource file to load from
     * @param tableIndex the index of the table to load from the resource
     * @return integer array of the game data
     */
    public static int[] loadInts( String filename, int tableIndex )
    {
        byte[] data = loadResource( filename, tableIndex );

        int[] outputtable = new int[data.length>>2];
        for( int i=0;i<outputtable.length;i++ )
        {
            // Four little-endian bytes per int; up to three trailing bytes are ignored.
            outputtable[i] = (data[(i<<2)+0]&255) | ((data[(i<<2)+1]&255)<<8) |
                    ((data[(i<<2)+2]&255)<<16) | ((data[(i<<2)+3]&255)<<24);
        }

        return outputtable;
    }

    private static byte[] loadResource( String filename, int tableIndex )
    {
        byte[] filebuf = new byte[4096];

        byte[] data = null;
        try
        {
            InputStream is = TwentyFour.midlet.getClass().getResourceAsStream(filename);
            try
            {
                // Same index format as loadLevel: a 4-byte header, then one 4-byte offset per
                // table.
                int l = 4 + tableIndex*4;
                while( l > 0 ) { int k = l < filebuf.length ? l : filebuf.length; l -= is.read(filebuf, 0, k); }

                l = (((is.read() & 255) << 24) | ((is.read() & 255) << 16) | ((is.read() & 255) << 8) | (is.read() & 255));
                while( l > 0 ) { int k = l < filebuf.length ? l : filebuf.length; l -= is.read(filebuf, 0, k); }

                data = new byte[((is.read() & 255) << 24) | ((is.read() & 255) << 16) | ((is.read() & 255) << 8) | (is.read() & 255)];

                l = 1;
                int j = 0;
                while( j < data.length && l > 0 ) { j += l = is.read(data, j, data.length-j); }
            }
            finally
            {
                is.close();
            }
        }
        catch( Exception e )
        {
            // Returns null on failure, so loadShorts and loadInts then throw on data.length.
            data = null;
            e.printStackTrace();
        }

        System.gc();

        return data;
    }

    // Start counting in-game time
    public static void startTimer()
    {
        lastTickTime = System.currentTimeMillis();
        scratchBuffer[0]=0;
        paused = false;
    }

    public static void pauseTimer()
    {
        paused = true;
        // Stores the time already run since the last tick, so advanceClock can resume from that
        // point.
        elapsedAtPause = System.currentTimeMillis()-lastTickTime;
    }

    // Get and advance in-game time
    public static void advanceClock( int[] clk )
    {
        long tickTime = System.currentTimeMillis();

        if(paused)
        {
            paused = false;
            // Moves the base back by the stored amount so the pause itself is not counted.
            lastTickTime = tickTime-elapsedAtPause;
        }

        long l = tickTime-lastTickTime;
        lastTickTime = tickTime;
        while(l>0)
        {
            int n = (int)(l<1000? l : 1000);
            l -= n;

            // A leftover below a full second is pushed back onto lastTickTime so it adds up over
            // later calls instead of being lost.
            if(n<1000) lastTickTime -= n;
            else
            {
                // clk holds hours, minutes and seconds; seconds and minutes wrap at 60, and hours
                // run 1 to 12 in a 12-hour style.
                clk[2]++;
                if(clk[2]>=60)
                {
                    clk[2] = 0;
                    clk[1]++;
                    if(clk[1]>=60)
                    {
                        clk[1] = 0;
                        clk[0]++;
                        if(clk[0]>12) clk[0]=1;
                    }
                }
            }
        }
    }

    /**
     * Reset data back to default values.
     */
    public static void resetData()
    {
        for( int i=0;i<10;i++ )
        {
            ratings[i]=0;
            records[i]=0;
        }

        for( int i=0;i<5;i++ )
        {
            flags[i]=0;
        }

        // Stored in the same units that saveGame writes to bytes 82-101.
        parTimes[0] = 90*80-1;
        parTimes[1] = 150*72-1;
        parTimes[2] = 200*72-1;
        parTimes[3] = 225*72;
        parTimes[4] = 250*72;

        for(int n=0;n<5;n++)
        {
            for(int i=0;i<8;i++)
            {
                // Names are zero padded to 8 chars; setting only the leading letters leaves a zero
                // terminator.
                characterNames[n][i]=0;
            }
        }

        characterNames[0][0] = 'J';
        characterNames[0][1] = 'a';
        characterNames[0][2] = 'c';
        characterNames[0][3] = 'k';

        characterNames[1][0] = 'C';
        characterNames[1][1] = 'u';
        characterNames[1][2] = 'r';
        characterNames[1][3] = 't';
        characterNames[1][4] = 'i';
        characterNames[1][5] = 's';

        characterNames[2][0] = 'K';
        characterNames[2][1] = 'i';
        characterNames[2][2] = 'm';

        characterNames[3][0] = 'C';
        characterNames[3][1] = 'h';
        characterNames[3][2] = 'l';
        characterNames[3][3] = 'o';
        characterNames[3][4] = 'e';

        characterNames[4][0] = 'B';
        characterNames[4][1] = 'r';
        characterNames[4][2] = 'u';
        characterNames[4][3] = 'n';
        characterNames[4][4] = 'o';
    }
}
