/*
 * Keeps numbered byte records in memory and stores them in one app-private file. The file holds a
 * count, then each record's length and bytes, written with DataOutputStream. The constructor loads
 * that file, and nothing reaches disk until save is called. Record numbers are 1-based: record n
 * lives at array slot n - 1.
 */
package app.storage;

import android.content.Context;

import com.norlelix.crabball_2.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class RecordStore {

    private String fileName;

    private byte[][] records;

    /**
     * A missing file leaves the store empty, because opening it throws before records is replaced.
     */
    private RecordStore(String arg) {
        fileName = arg;

        records = new byte[0][];

        try (FileInputStream inputStream = MainActivity.instance.openFileInput(arg)) {

            DataInputStream dataInput = new DataInputStream(inputStream);

            records = new byte[dataInput.readInt()][];

            for (int i = 0; i < records.length; i++) {
                // record length
                records[i] = new byte[dataInput.readInt()];

                dataInput.read(records[i]);
            }

            dataInput.close();
        } catch (Exception e) {

        }
    }

    /**
     * When create is false, the name must exactly match an existing app file, or NotFoundException
     * is thrown. When create is true, the store opens empty if the file does not exist yet.
     */
    public static RecordStore open(String arg, boolean create) throws NotFoundException {
        if (!create) {
            String[] fileList = MainActivity.instance.fileList();

            int i = 0;
            while (i < fileList.length && arg.compareTo(fileList[i]) != 0) {
                i++;
            }

            if (i >= fileList.length)
                throw new NotFoundException();
        }

        return new RecordStore(arg);
    }

    /**
     * Grows the array by one and copies the first length bytes of source into the new record.
     * Returns the new record's 1-based number, for example 3 when two records already existed.
     */
    public final int append(byte[] source, int length) {
        byte[][] resArray = records;

        records = new byte[resArray.length + 1][];

        System.arraycopy(resArray, 0, records, 0, resArray.length);

        records[resArray.length] = new byte[length];

        System.arraycopy(source, 0, records[resArray.length], 0, length);

        return resArray.length + 1;
    }

    /**
     * Rewrites the whole file with every record; any failure is printed and reported as
     * SaveException.
     */
    public final void save() throws SaveException {
        try (FileOutputStream outputStream = MainActivity.instance.openFileOutput(fileName, Context.MODE_PRIVATE)) {

            DataOutputStream dataOutput = new DataOutputStream(outputStream);

            dataOutput.writeInt(records.length);

            for (int i = 0; i < records.length; i++) {
                // record length
                dataOutput.writeInt(records[i].length);

                dataOutput.write(records[i]);
            }

            dataOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SaveException();
        }
    }

    /**
     * Index is 1-based. The record is replaced with a copy of the first length bytes, so later
     * changes to data do not affect the store.
     */
    public final void setRecord(int index, byte[] data, int length) {
        records[index - 1] = new byte[length];
        System.arraycopy(data, 0, records[index - 1], 0, length);
    }

    /**
     * Index is 1-based. Returns a copy, so callers can change the returned array without altering
     * the store.
     */
    public final byte[] getRecord(int i) {
        byte[] retArray = new byte[records[i - 1].length];

        System.arraycopy(records[i - 1], 0, retArray, 0, retArray.length);

        return retArray;
    }

    public final int size() {
        return records.length;
    }

    /**
     * The number that the next append will return.
     */
    public final int nextIndex() {
        return records.length + 1;
    }
}
