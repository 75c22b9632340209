/*
 * Collects generated text in an in-memory buffer that tracks indentation, then writes it to disk
 * only when it differs from the file already there. Calls must be paired: beginFile creates the
 * buffer, the emit methods append to it, and endFile resolves the destination, compares, writes
 * and resets. Indentation is added lazily at the start of each line, using three spaces per level.
 * clean finishes any open file and then clears the shared filename and buffer state.
 */
package com.vmware.emitter;

import com.sun.mirror.apt.Filer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Provides core functionality to emit text output 
 * and track the output file
 *
 */
public abstract class BaseEmitter {
   private final String eol = System.getProperty("line.separator");

   private final Filer filer;
   private String filename = null;
   private Buffer buffer;
   protected String destdir;

   public BaseEmitter(Filer filer) {
      this.filer = filer;
   }

   /**
    * Begins writing a file. This method must be paired with endFile
    *
    * @param filename  The name of the file
    */
   protected void beginFile(String filename) {
      // Only one file can be open at a time, and the filename and buffer fields together mark that
      // state.
      if (this.filename != null || buffer != null) {
         throw new RuntimeException("beginFile called twice without endFile");
      }
      this.filename = filename;
      this.buffer = new Buffer();
   }

   protected void endFile() {
      if (filename == null || buffer == null) {
         throw new RuntimeException("endFile called without beginFile");
      }

      boolean unchanged = false;
      String parent = destdir;
      String fname = filename;

      // Example with separator "/": destdir "out" and filename "a/b/C.as" give parent "out/a/b"
      // and fname "C.as", so the destination is out/a/b/C.as. When destdir is null, filename alone
      // is the path.
      int pos = fname.lastIndexOf(File.separator);
      if ((parent != null) && (pos != -1)) {
         StringBuilder buf = new StringBuilder(parent);
         buf.append(File.separator);
         buf.append(fname.substring(0, pos));
         parent = buf.toString();
         fname = fname.substring(pos + 1);
      }

      File dest = new File(parent == null ? filename : parent);
      if (parent != null) {
         dest = new File(dest, fname);
      }
      // The byte length of the file is compared with the character count of the buffer, and the
      // file is read and compared only when they match. A missing file has length 0, so with an
      // empty buffer the read fails and the file is treated as changed.
      int size = (int) dest.length();

      if (size == buffer.length()) {
         try {
            FileReader reader = new FileReader(dest);
            char[] data = new char[size];
            reader.read(data, 0, size);
            reader.close();
            String contents = new String(data);
            if (contents.equals(buffer.toString())) {
               unchanged = true;
            }
         } catch (IOException e) {
            StringBuilder buf = new StringBuilder("Couldn't read source file ");
            buf.append(filename).append(" -- assuming changed");
            System.err.println(buf.toString());
         }
      }

      // An unchanged file is not touched. Without destdir the Filer creates the file in the source
      // tree; otherwise the directories are created first and a PrintWriter writes the file.
      if (unchanged == false) {
         try {
            PrintWriter writer;
            if (parent == null) {
               writer = filer.createTextFile(Filer.Location.SOURCE_TREE, "", dest, null);
            } else {
               File tmp = new File(parent);
               tmp.mkdirs();
               writer = new PrintWriter(dest);
            }
            writer.print(buffer);
            writer.close();
         } catch (IOException e) {
            StringBuilder buf = new StringBuilder("Couldn't create file ");
            buf.append(filename).append(": ").append(e.getMessage());
            String msg = buf.toString();
            throw new RuntimeException(msg);
         }
      }


      // Resetting both fields lets beginFile be called again for the next file.
      buffer.clear();
      buffer = null;
      filename = null;
   }

   protected void indent() {
      indent(1);
   }

   protected void indent(int tabs) {
      buffer.indent(tabs);
   }

   protected void unindent() {
      unindent(1);
   }

   protected void unindent(int tabs) {
      buffer.indent(-1 * tabs);
   }

   protected void emitLine() {
      doIndent();
      endLine();
   }

   protected void emitLine(String s) {
      emitPartial(s);
      endLine();
   }

   /**
    * Temporarily swaps in a Buffer over the caller's StringBuffer and restores the file buffer
    * afterwards. Because newline is false, no indentation is written and only a line break is
    * appended.
    */
   protected void emitLine(StringBuffer buffer, int indent) {
      Buffer b = this.buffer;
      this.buffer = new Buffer(buffer, indent, false);
      doIndent();
      endLine();
      this.buffer = b;
   }

   /**
    * Borrows the file buffer's newline flag, so the given indent is applied only if the file
    * buffer is at the start of a line.
    */
   protected void emitLine(String s, StringBuffer buffer, int indent) {
      Buffer b = this.buffer;
      this.buffer = new Buffer(buffer, indent, b.newline);
      emitPartial(s);
      endLine();
      this.buffer = b;
   }

   protected void emitLine(String[] strs) {
      emitPartial(strs);
      endLine();
   }

   /**
    * Skips past linenumber line breaks and inserts the line there. For example, 0 inserts at the
    * start and 2 inserts after the second break, so the new text becomes the third line. If there
    * are fewer breaks, pos ends at -1 and nothing is inserted. Indentation here ignores the
    * buffer's own indent.
    */
   protected void emitLine(String s, int linenumber, int indentation) {
      int pos = 0;
      int i = linenumber;

      while ((i > 0) && (pos >= 0)) {
         pos = buffer.indexOf(eol, pos);
         if (pos >= 0) pos += eol.length();
         i--;
      }

      StringBuffer tmp = new StringBuffer();
      while (indentation-- > 0) tmp.append("   ");
      tmp.append(s);
      tmp.append(eol);

      if (pos >= 0) buffer.insert(pos, tmp.toString());
   }

   protected void emitPartial(String s) {
      doIndent();
      buffer.append(s);
   }

   protected void emitPartial(String[] strs) {
      doIndent();
      for (int i = 0; i < strs.length; i++)
         buffer.append(strs[i]);
   }

   /**
    * The insert happens only for positions strictly inside the buffer, so a position equal to its
    * length is ignored.
    */
   protected void emit(String str, int pos) {
      if (buffer != null && pos < buffer.length())
         buffer.insert(pos, str);
   }

   protected static String capitalize(String s) {
      if (s == null || s.length() == 0) return s;

      StringBuilder buffer = new StringBuilder(s.substring(0, 1).toUpperCase());
      buffer.append(s.substring(1));
      return buffer.toString();
   }

   /**
    * Wraps the text in double quotes without escaping anything inside it.
    */
   protected static String qq(String s) {
      StringBuilder buffer = new StringBuilder("\"");
      buffer.append(s);
      buffer.append("\"");
      return buffer.toString();
   }

   protected int getBufferPosition() {
      return (buffer != null ? buffer.length() : 0);
   }

   protected int getCurrentIndent() {
      return (buffer != null ? buffer.indent : 0);
   }

   protected void clean() {
      // Finishes an open file and drops any write error, then discards the file name and buffer.
      if (filename != null) {
         try {
            endFile();
         } catch (Exception e) {
            // ignore
         }
      }

      filename = null;
      buffer = null;
   }

   /**
    * Indents only when at the start of a line, then clears the flag so later partial emits on the
    * same line are not indented again.
    */
   private void doIndent() {
      if ((buffer != null) && buffer.newline) {
         int indent = buffer.indent;
         while (--indent >= 0) buffer.append("   ");
         buffer.newline = false;
      }
   }

   private void endLine() {
      buffer.append(eol);
      buffer.newline = true;
   }

   private class Buffer {
      private StringBuffer buffer;
      private int indent = 0;
      private boolean newline = true;

      Buffer() {
         this.buffer = new StringBuffer();
      }

      Buffer(StringBuffer buffer, int indent, boolean newline) {
         this.buffer = buffer;
         this.indent = indent;
         this.newline = newline;
      }

      public void append(Object obj) {
         buffer.append(obj);
      }

      public int length() {
         return buffer.length();
      }

      public void clear() {
         buffer.setLength(0);
      }

      public void insert(int pos, String str) {
         buffer.insert(pos, str);
      }

      public int indexOf(String str, int pos) {
         return buffer.indexOf(str, pos);
      }

      /**
       * Clamped at zero so that extra unindent calls cannot make the indent negative.
       */
      public void indent(int tabs) {
         indent += tabs;
         if (indent < 0) indent = 0;
      }

      @Override
      public String toString() {
         return buffer.toString();
      }
   }
}
