package com.elmetor.android.util.collections;

import com.google.common.primitives.UnsignedInteger;
import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stores a PebbleDataObject in a tape queue as: int id, type byte, then the value (BYTES: int
 * length and the bytes; UINT and INT: 4 bytes). An entry that cannot be decoded gives
 * IllegalArgumentException.
 */
public class PebbleDataObjectConverter implements FileObjectQueue.Converter<PebbleDataObject> {

    @Override
    public PebbleDataObject from(byte[] bytes) throws IOException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            int id = in.readInt();
            PebbleDataObject.ItemType type = PebbleDataObject.ItemType.fromByte(in.readByte());
            Object value;
            if (type == PebbleDataObject.ItemType.BYTES) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                value = data;
            } else if (type == PebbleDataObject.ItemType.UINT) {
                value = UnsignedInteger.fromIntBits(in.readInt());
            } else if (type == PebbleDataObject.ItemType.INT) {
                value = in.readInt();
            } else {
                throw new IllegalArgumentException("Unknown item type in queue entry");
            }
            return new PebbleDataObject(id, type, value);
        } catch (IOException e) {
            throw new IllegalArgumentException("Truncated queue entry", e);
        }
    }

    @Override
    public void toStream(PebbleDataObject o, OutputStream bytes) throws IOException {
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(o.id);
        out.writeByte(o.type.ord);
        switch (o.type) {
            case BYTES:
                byte[] data = (byte[]) o.value;
                out.writeInt(data.length);
                out.write(data);
                break;
            case UINT:
                out.writeInt(((UnsignedInteger) o.value).intValue());
                break;
            default:
                out.writeInt((Integer) o.value);
                break;
        }
        out.flush();
    }
}
