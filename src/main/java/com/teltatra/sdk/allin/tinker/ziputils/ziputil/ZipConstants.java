package com.teltatra.sdk.allin.tinker.ziputils.ziputil;

/**
 * Zip Format Constants
 *
 */
interface ZipConstants {
    /*
     * 本地文件头签名
     */
    public static final long LOCSIG = 0x4034b50L;

    /*
     * 中央目录文件头签名
     */
    public static final long CENSIG = 0x2014b50L;

    /*
     * 中央目录结束记录签名
     */
    public static final long ENDSIG = 0x06054b50L;

    /*
     * 数据描述符签名
     */
    public static final long EXTSIG = 0x08074b50L;

	/* local file (LOC) header fields */

    public static final int LOCHDR = 30; // LOC header size
    /**
     * Offsets are byte positions from the start of the LOC header, counting its 4-byte signature.
     * LOCEXT is the last 2-byte field at 28, so the fixed part ends at LOCHDR = 30, and the file
     * name and extra field follow.
     */
    public static final int LOCVER = 4;  // version needed to extract
    public static final int LOCFLG = 6;  // general purpose bit flags
    public static final int LOCHOW = 8;  // compression method
    public static final int LOCTIM = 10; // modification time
    public static final int LOCCRC = 14; // uncompressed file crc-32 value
    public static final int LOCSIZ = 18; // compressed size
    public static final int LOCLEN = 22; // uncompressed size
    public static final int LOCNAM = 26; // filename length
    public static final int LOCEXT = 28; // extra field length

	/* extra local (EXT) header fields */

    public static final int EXTHDR = 16; // EXT header size
    /**
     * Offsets count from the EXT signature. The three 4-byte fields after it give EXTHDR = 4 + 3 *
     * 4 = 16.
     */
    public static final int EXTCRC = 4;  // uncompressed file crc-32 value
    public static final int EXTSIZ = 8;  // compressed size
    public static final int EXTLEN = 12; // uncompressed size

	/* central directory (CEN) header fields */

    public static final int CENHDR = 46; // CEN header size
    /**
     * CENATX spans 4 bytes (38 to 42), and the 4-byte CENOFF closes the fixed part at 46 = CENHDR.
     * The name, extra field and comment follow in that order.
     */
    public static final int CENVEM = 4;  // version made by
    public static final int CENVER = 6;  // version needed to extract
    public static final int CENFLG = 8;  // encrypt, decrypt flags
    public static final int CENHOW = 10; // compression method
    public static final int CENTIM = 12; // modification time
    public static final int CENCRC = 16; // uncompressed file crc-32 value
    public static final int CENSIZ = 20; // compressed size
    public static final int CENLEN = 24; // uncompressed size
    public static final int CENNAM = 28; // filename length
    public static final int CENEXT = 30; // extra field length
    public static final int CENCOM = 32; // comment length
    public static final int CENDSK = 34; // disk number start
    public static final int CENATT = 36; // internal file attributes
    public static final int CENATX = 38; // external file attributes
    public static final int CENOFF = 42; // LOC header offset

	/* end of central directory (END) header fields */

    public static final int ENDHDR = 22;  // END header size
    /**
     * ENDCOM is the last 2-byte field, so 20 + 2 = 22 = ENDHDR. The archive comment follows it, so
     * the record is not always the last 22 bytes.
     */
    public static final int ENDSUB = 8;   // number of entries on this disk
    public static final int ENDTOT = 10;  // total number of entries
    public static final int ENDSIZ = 12;  // central directory size
    public static final int ENDOFF = 16;  // offset of first CEN header
    public static final int ENDCOM = 20;  // ZIP file comment length

}
