/*
 * Keeps all records in memory as byte arrays in a Vector and writes the whole store back to its
 * file after each add or set. The file holds a record count, then each record as its length and
 * its bytes, with the ints written by DataOutputStream. openRecordStore reads that same layout
 * back. Record id n is Vector index n - 1.
 */
package com.jalrorel.game.wingames3in1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A J2ME record store: one file in the app's private storage, holding records with ids from 1.
 */
public final class RecordStore {
   private final File file;
   private final Vector records = new Vector();

   private RecordStore(File file) {
      this.file = file;
   }

   private static File fileOf(String name) {
      // A store named game becomes the file game.rms in the app's files directory.
      return new File(GameMidlet.activity.getFilesDir(), name + ".rms");
   }

   /**
    * Throws when the store is absent and create is false.
    */
   public static RecordStore openRecordStore(String name, boolean create) throws IOException {
      RecordStore store = new RecordStore(fileOf(name));
      if (store.file.exists()) {
         DataInputStream in = new DataInputStream(new FileInputStream(store.file));
         try {
            // A file that ends early makes readInt or readFully throw EOFException, which
            // propagates out of openRecordStore.
            for(int count = in.readInt(); count > 0; --count) {
               byte[] record = new byte[in.readInt()];
               in.readFully(record);
               store.records.addElement(record);
            }
         } finally {
            in.close();
         }
      } else if (create) {
         // Writes an empty store, a count of 0, so the file exists at once.
         store.save();
      } else {
         throw new FileNotFoundException(name);
      }

      return store;
   }

   public static void deleteRecordStore(String name) throws IOException {
      // File.delete answers false for a missing file, which is reported as FileNotFoundException.
      if (!fileOf(name).delete()) {
         throw new FileNotFoundException(name);
      }
   }

   public static boolean exists(String name) {
      return fileOf(name).exists();
   }

   public final int getNumRecords() {
      return this.records.size();
   }

   public final int addRecord(byte[] data, int offset, int length) throws IOException {
      // The caller's bytes are copied, so later changes to its array do not change the record.
      this.records.addElement(copy(data, offset, length));
      this.save();
      // The new size is the new record's id, so the first add into an empty store answers 1.
      return this.records.size();
   }

   public final void setRecord(int id, byte[] data, int offset, int length) throws IOException {
      // Ids run from 1 to getNumRecords(); any other id makes setElementAt throw
      // ArrayIndexOutOfBoundsException before anything is saved.
      this.records.setElementAt(copy(data, offset, length), id - 1);
      this.save();
   }

   public final byte[] getRecord(int id) {
      // Returns the stored array itself, not a copy.
      return (byte[])this.records.elementAt(id - 1);
   }

   private static byte[] copy(byte[] data, int offset, int length) {
      byte[] record = new byte[length];
      System.arraycopy(data, offset, record, 0, length);
      return record;
   }

   private void save() throws IOException {
      // FileOutputStream truncates the file, so each save rewrites it whole.
      DataOutputStream out = new DataOutputStream(new FileOutputStream(this.file));
      try {
         out.writeInt(this.records.size());
         for(int i = 0; i < this.records.size(); ++i) {
            byte[] record = (byte[])this.records.elementAt(i);
            out.writeInt(record.length);
            out.write(record);
         }
      } finally {
         out.close();
      }
   }
}
