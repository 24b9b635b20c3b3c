// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): the DDM layer.
package hit.db2server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** DSS and DDM framing: a byte builder, the request chain reader and the reply chain writer. */
final class Ddm {
    /** Largest DDM data that fits one DSS: 32767 minus the 6-byte DSS and 4-byte object header. */
    static final int MAX_DATA = 32757;

    static Charset charset(int ccsid) {
        switch (ccsid) {
            case 1208: return Charset.forName("UTF-8");
            case 1200: case 13488: return Charset.forName("UTF-16BE");
            case 367: return Charset.forName("US-ASCII");
            case 0: case 500: return Charset.forName("IBM500");
            case 37: return Charset.forName("IBM037");
        }
        for (String n : new String[] { "Cp" + ccsid, "x-IBM" + ccsid }) {
            try {
                return Charset.forName(n);
            } catch (IllegalArgumentException e) {
                // not under this name
            }
        }
        return Charset.forName("IBM500");
    }

    /** A growable big-endian byte builder. */
    static final class Buf {
        byte[] b = new byte[256];
        int n;

        Buf u8(int v) {
            if (n == b.length) b = java.util.Arrays.copyOf(b, b.length * 2);
            b[n++] = (byte) v;
            return this;
        }
        Buf u16(int v) { return u8(v >> 8).u8(v); }
        Buf i32(int v) { return u16(v >>> 16).u16(v); }
        Buf i64(long v) { return i32((int) (v >>> 32)).i32((int) v); }
        Buf bytes(byte[] a) {
            for (byte x : a) u8(x);
            return this;
        }
        Buf str(String s, int ccsid) { return bytes(s.getBytes(charset(ccsid))); }
        /** s in ccsid, blank-padded or cut to len bytes */
        Buf fixed(String s, int len, int ccsid) {
            byte[] a = s.getBytes(charset(ccsid));
            byte blank = " ".getBytes(charset(ccsid))[0];
            for (int i = 0; i < len; i++) u8(i < a.length ? a[i] : blank);
            return this;
        }
        Buf field(int cp, byte[] data) { return u16(data.length + 4).u16(cp).bytes(data); }
        Buf field(int cp, Buf data) { return field(cp, data.array()); }
        Buf u16Field(int cp, int v) { return u16(6).u16(cp).u16(v); }
        Buf strField(int cp, String s) { return field(cp, s.getBytes(charset(500))); }
        byte[] array() { return java.util.Arrays.copyOf(b, n); }
    }

    /** A DDM object (command, parameter or data object): code point and data. */
    static final class Obj {
        final int cp;
        final byte[] data;
        Obj(int cp, byte[] data) { this.cp = cp; this.data = data; }

        List<Obj> params() { return objects(data, 0, data.length); }

        Obj param(int cp) { return find(params(), cp); }

        int u8() { return data[0] & 0xFF; }
        int u16() { return (data[0] & 0xFF) << 8 | data[1] & 0xFF; }
        int i32() { return u16() << 16 | ((data[2] & 0xFF) << 8 | data[3] & 0xFF); }
        String str() { return new String(data, charset(500)); }
    }

    /** The first object of code point cp in objs, or null. */
    static Obj find(List<Obj> objs, int cp) {
        for (Obj o : objs) if (o.cp == cp) return o;
        return null;
    }

    /**
     * The objects in data[off, end). An object with an extended length (high bit set in its
     * 2-byte length) runs to the end of its container, as the client sends only a last object so.
     */
    static List<Obj> objects(byte[] data, int off, int end) {
        List<Obj> list = new ArrayList<>();
        while (off + 4 <= end) {
            int len = (data[off] & 0xFF) << 8 | data[off + 1] & 0xFF;
            int cp = (data[off + 2] & 0xFF) << 8 | data[off + 3] & 0xFF;
            int start = off + 4, stop;
            if ((len & 0x8000) != 0) {
                start += (len & 0x7FFF) - 4;
                stop = end;
            } else {
                stop = Math.min(end, off + Math.max(len, 4));
            }
            list.add(new Obj(cp, java.util.Arrays.copyOfRange(data, start, stop)));
            off = stop;
        }
        return list;
    }

    /** One DSS of a request: its format byte, correlator and the (reassembled) data. */
    static final class Dss {
        final int fmt, corr;
        final byte[] data;
        Dss(int fmt, int corr, byte[] data) { this.fmt = fmt; this.corr = corr; this.data = data; }
        int type() { return fmt & 0x0F; }
    }

    /** Reads DSSs until one without the chain bit; null at end of stream before a DSS. */
    static List<Dss> readChain(DataInputStream in) throws IOException {
        List<Dss> chain = new ArrayList<>();
        while (true) {
            int len;
            try {
                len = in.readUnsignedShort();
            } catch (EOFException e) {
                if (chain.isEmpty()) return null;
                throw e;
            }
            if (in.readUnsignedByte() != 0xD0) throw new IOException("not a DSS");
            int fmt = in.readUnsignedByte();
            int corr = in.readUnsignedShort();
            Buf data = new Buf();
            byte[] seg = new byte[(len & 0x7FFF) - 6];
            in.readFully(seg);
            data.bytes(seg);
            // continuation segments while the high bit of the previous length is set
            while ((len & 0x8000) != 0) {
                len = in.readUnsignedShort();
                seg = new byte[(len & 0x7FFF) - 2];
                in.readFully(seg);
                data.bytes(seg);
            }
            chain.add(new Dss(fmt, corr, data.array()));
            if ((fmt & 0x40) == 0) return chain;
        }
    }

    /** Collects the reply DSSs of one request chain; flush writes them chained. */
    static final class Replies {
        private final List<int[]> heads = new ArrayList<>();
        private final List<byte[]> bodies = new ArrayList<>();

        /** One DDM object in its own DSS: type 2 = reply, 3 = object. */
        void add(int type, int corr, int cp, byte[] data) {
            heads.add(new int[] { type, corr, cp });
            bodies.add(data);
        }
        void reply(int corr, int cp, Buf data) { add(2, corr, cp, data.array()); }
        void object(int corr, int cp, byte[] data) { add(3, corr, cp, data); }

        void flush(OutputStream out) throws IOException {
            Buf w = new Buf();
            for (int i = 0; i < heads.size(); i++) {
                int[] h = heads.get(i);
                byte[] d = bodies.get(i);
                boolean more = i + 1 < heads.size();
                int fmt = h[0] | (more ? 0x40 : 0) | (more && heads.get(i + 1)[1] == h[1] ? 0x10 : 0);
                if (d.length <= MAX_DATA) {
                    w.u16(d.length + 10).u8(0xD0).u8(fmt).u16(h[1]).u16(d.length + 4).u16(h[2]).bytes(d);
                    continue;
                }
                // extended length: 4-byte data length, then continuation segments
                w.u16(0xFFFF).u8(0xD0).u8(fmt).u16(h[1]).u16(0x8008).u16(h[2]).i32(d.length);
                int first = 32767 - 14;
                w.bytes(java.util.Arrays.copyOf(d, first));
                for (int off = first; off < d.length; ) {
                    int part = Math.min(d.length - off, 32765);
                    w.u16(d.length - off > 32765 ? 0xFFFF : part + 2);
                    w.bytes(java.util.Arrays.copyOfRange(d, off, off + part));
                    off += part;
                }
            }
            out.write(w.b, 0, w.n);
            out.flush();
            heads.clear();
            bodies.clear();
        }
    }
}
