/*
 * Collects column values into one or more row sets and, on flush, writes them to the output stream
 * as an HTTP response. The response has a control packet, one binary packet plus an end packet per
 * row set, and a closing status packet. setProperty appends a value to a named column of the
 * newest set, and the first use of a key fixes that column's position; accumulate opens a new set,
 * and recycle drops all sets. Each packet is preceded by one zero byte and the shared 128-byte
 * header filled by writeHeader. setOutputStream must be called before flush or write.
 */
package com.torrivel.smtk.server.connector.dataset;

import com.torrivel.smtk.server.SVCResponse;
import com.torrivel.smtk.server.connector.ResponseBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;

public class ResponseImpl extends ResponseBase {

	/**
	 * Destination of every write; it stays null until setOutputStream is called.
	 */
	private OutputStream stream;
	/**
	 * Reused for every packet: flush copies START_PKT and VERSION to its front once, and each
	 * writeHeader call overwrites the fields after them.
	 */
	private byte[] header = new byte[128];
	/**
	 * One table per row set, mapping a column name to its String[] or InputStream[] values; only
	 * the last element receives setProperty calls.
	 */
	private Hashtable[] properties = { new Hashtable() };
  /**
   * Parallel to properties: the column names of each set in first-insertion order, which is the
   * column order flush writes.
   */
  private String[][] keys = { new String[0] };


  /**
   * Grows both arrays by one in step, so the two stay the same length and later setProperty calls
   * fill the new, empty set while earlier sets keep their values.
   */
  public void accumulate() {
  	// properties
    Hashtable[] tmp = new Hashtable[properties.length + 1];
    System.arraycopy(properties, 0, tmp, 0, properties.length);
    tmp[properties.length] = new Hashtable();
    properties = tmp;
    
    // keys
    String[][] tmpKey = new String[keys.length + 1][];
    System.arraycopy(keys, 0, tmpKey, 0, keys.length);
    tmpKey[keys.length] = new String[0];
    keys = tmpKey;
  }

	/**
	 * Gets the longest value's byte length in the platform default charset, skipping nulls; an
	 * empty or all-null array gives 0, and {"ab", null, "xyz"} gives 3.
	 */
	private int calcMaxSize(String[] values) { 
		int max = 0;
    for (int i = 0; i < values.length; i++) {
      if (null != values[i]) {
        max = Math.max(max, values[i].getBytes().length);
      }
    }
    return max; 
	}





	/**
	 * Writes value big-endian into four bytes, so 258 becomes 00 00 01 02, and returns the offset
	 * just past them.
	 */
	protected final int fill(int value, byte[] target, int offset) {
		target[offset] = (byte)((value >>> 24) & 0xFF);
		target[offset + 1] = (byte)((value >>> 16) & 0xFF);
		target[offset + 2] = (byte)((value >>> 8) & 0xFF);
		target[offset + 3] = (byte)((value >>> 0) & 0xFF);
		return offset + 4;
	}

	
  public void flush() throws IOException {
  	OutputStream os = getOutputStream();
  	
  	/* HTTP Header */
  	os.write("HTTP/1.1 200 OK\r\n".getBytes());
  	os.write("Content-Type: text/html\r\n".getBytes());
  	os.write(new StringBuffer().append("Date: ").append((new Date()).toString()).append("\r\n").toString().getBytes());
  	os.write("Server: ServiceManager Server/1.0\r\n".getBytes());
  	// The blank line after this header ends the HTTP headers; no Content-Length is sent before the
  	// packets follow.
  	os.write("Connection: close\r\n\r\n".getBytes());
  	
    System.arraycopy(Constants.START_PKT, 0, header, 0, Constants.START_PKT.length);
		System.arraycopy(Constants.VERSION, 0, header, Constants.START_PKT.length, Constants.VERSION.length);
		
  	/* Control Packet */
		StringBuffer sb = new StringBuffer();
		sb.append("<xml version=\"1.0\" encoding=\"UTF-8\"><CONTROL>");
		sb.append("<DataList></DataList><DataFormat>BIN</DataFormat>");
		sb.append("<ProcessType></ProcessType><Protocol></Protocol>");
		sb.append("</CONTROL></xml>");
		
		// Encoded as ISO-8859-1, and its length is passed as both size arguments, which
		// writeHeader treats as uncompressed.
		byte[] xml = sb.toString().getBytes("8859_1");
  	writeHeader("TB_DATA", Constants.P_CONTROL, ' ', 'F', xml.length, xml.length);
  	write(xml);
  
    /* Binary Packet */
    for (int i = 0; i < properties.length; i++) {
    	// Output stops at the first set with no columns, so sets after an empty one are never
    	// written; a fresh or recycled response writes no binary packet at all.
    	if (keys[i].length <= 0) {
    		break;
    	}
    	
    	/* Memory Allocation */
      byte[] fixed = new byte[80 + (64 * keys[i].length)];

      int offset = 0;
      
    	String dataset = new StringBuffer().append("output").append(i).toString();
      byte[] name = dataset.getBytes();
      System.arraycopy(name, 0, fixed, 0, name.length);
      
      // The row count comes from the first column; every other column must hold at least this many
      // values, because rows are later read by index from each column.
      int rowCnt = ((Object[])properties[i].get(keys[i][0])).length;
      fill(rowCnt, fixed, 64);
      fill(rowCnt, fixed, 68);
      // Bytes 64 and 68 both hold the row count and 72 the column count; 76 to 79 stay zero.
      fill(keys[i].length, fixed, 72);

      /* Meta */
      for (int j = 0; j < keys[i].length; j++) {
        byte[] colName = keys[i][j].getBytes();
        // Each descriptor holds the name at 0, 255 at 40, the size at 44, the type at 48, zero at
        // 52, the delimited or blob size at 56 and zero at 60.
        System.arraycopy(colName, 0, fixed, 80+offset, colName.length);
        fill(255, fixed, 80+offset+40);
        
        int size = 0;
        int colType = 0;
        
        // The column type follows the array type; a column of any other type keeps size and type
        // 0.
        if (properties[i].get(keys[i][j]) instanceof java.lang.String[]) {
        	size = calcMaxSize((String[])properties[i].get(keys[i][j]));
        	colType = Type.STRING;
        
        } else if (properties[i].get(keys[i][j]) instanceof java.io.InputStream[]) {
        	// For the ByteArrayInputStream values made by setProperty(String, byte[]), available()
        	// is the full byte count.
        	size = calcMaxSize((InputStream[])properties[i].get(keys[i][j]));
        	colType = Type.BLOB;
        }
        
        fill(size, fixed, 80+offset+44);
        fill(colType, fixed, 80+offset+48);
        fill(0, fixed, 80+offset+52);
        
        if (colType == Type.STRING) {
          // One more than the longest value, for the zero byte written after every string value.
          fill(size+1, fixed, 80+offset+56); // delim

        } else if (colType == Type.BLOB) {
          fill(size, fixed, 80+offset+56); // blobsize
        }

        fill(0, fixed, 80+offset+60);
        offset += 64;
      }
        
      Object[][] colValues = new Object[keys[i].length][];
      for (int j = 0; j < keys[i].length; j++) {
      	if (properties[i].get(keys[i][j]) instanceof java.lang.String[]) {
        	String[] values = (String[])properties[i].get(keys[i][j]);
          colValues[j] = values;
          
        } else if (properties[i].get(keys[i][j]) instanceof java.io.InputStream[]) {
        	InputStream[] values = (InputStream[])properties[i].get(keys[i][j]);
           colValues[j] = values;
        }
      }
        
      // Eight bytes per row: the row's start within the data block, then its length.
      byte[] rowOffset = new byte[rowCnt * 8];
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      
      int beforeRowLength = 0;
      for (int j = 0; j < rowCnt; j++) {
        // Starts with the word 1, then one start offset per column, counted from the first value
        // byte of the row.
        byte[] colOffset = new byte[4*(keys[i].length+1)];
        fill(1, colOffset, 0);
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int beforeColLength = 0;

        for (int k = 0; k < keys[i].length; k++) {
        	byte[] value = null;
        	// A null value is written as an empty string plus its zero byte, so it takes one byte.
        	if (null == colValues[k][j]) {
        		value = "".getBytes();
          	baos.write(value);
          	baos.write(0);
          	
          	// For the values "ab" and "c", the offsets become 0 and 3, and the row's value bytes
          	// are a, b, 0, c, 0, five in all.
          	fill(beforeColLength, colOffset, 4*(k+1));
            beforeColLength += value.length + 1;

          } else if (colValues[k][j] instanceof String) {
          	value = ((String)colValues[k][j]).getBytes();
          	baos.write(value);
          	baos.write(0);
          	
          	fill(beforeColLength, colOffset, 4*(k+1));
            beforeColLength += value.length + 1;

          } else if (colValues[k][j] instanceof InputStream) {
          	InputStream is = (InputStream)colValues[k][j];
          	
          	// Reads the reported available() bytes in one read call and then closes the stream, so
          	// a flush uses up its InputStream values; blob bytes get no zero terminator.
          	byte[] b = new byte[is.available()];
          	is.read(b);
          	is.close();
          	value = b;
          	baos.write(value);

          	fill(beforeColLength, colOffset, 4*(k+1));
            beforeColLength += value.length;
          }
        }

        data.write(colOffset);

      	byte[] b = baos.toByteArray();
        data.write(b);

        // For two columns, the 12-byte offset table plus 5 value bytes gives this row a length of
        // 17, and the next row starts at 17.
        fill(beforeRowLength, rowOffset, j*8);
        fill(b.length + colOffset.length, rowOffset, j*8+4);
        beforeRowLength += b.length + colOffset.length;
      }

      // Total bytes of all rows, stored at both 56 and 60.
      fill(beforeRowLength, fixed, 56);
      fill(beforeRowLength, fixed, 60);

      byte[] realData = data.toByteArray();

      int totalSize = fixed.length + rowOffset.length + realData.length;

      // Sent with row state 'S'; the packet after the data reuses the set name with state 'F' and
      // sizes 0 to end that set.
      writeHeader(dataset, Constants.P_BIN, 'S', 'F', totalSize, totalSize);
      os.write(fixed);
      os.write(rowOffset);
      os.write(realData);
      
      // EOF
      writeHeader(dataset, Constants.P_BIN, 'F', 'F', 0, 0);
    } 

  	// Error Packet
    byte[] msg = "Type:STRING(10),Code:STRING(5),Msg:STRING(100)\r\nResult,0,SUCC\r\n".getBytes();
    // The status packet is fixed text in the platform default charset, sent after all sets.
    writeHeader("TB_DATA", Constants.P_ERR, 'F', 'F', msg.length, msg.length);
    os.write(msg);
  }
  
  
  /**
   * Largest available() count among non-null streams; it reads nothing, so flush can still read
   * the bytes later.
   */
  private int calcMaxSize(InputStream[] streams) throws IOException { 
		int max = 0;
    for (int i = 0; i < streams.length; i++) {
      if (null != streams[i]) {
        max = Math.max(max, streams[i].available());
      }
    }
    return max; 
	}

  private OutputStream getOutputStream() {
    return stream;
  }
  
  public SVCResponse getResponse() {
    return this;
  }

  public void write(byte[] b) throws IOException {
    OutputStream os = getOutputStream();
    os.write(b, 0, b.length);
  }
  
  /**
   * Writes one zero byte and then the whole header: packet type after START_PKT and VERSION, a
   * 40-byte name, two state bytes, a format byte and two 10-digit size fields.
   */
  public void writeHeader(String name, byte[] packetType, char rowState, char pktState, int size, int zipSize) throws IOException {
    write(new byte[1]);
    byte[] dataSetName = toBytes(name);
    
    int idx = Constants.START_PKT.length + Constants.VERSION.length;
    System.arraycopy(packetType, 0, header, idx, packetType.length);
    
    idx += packetType.length;
    // The name is cut or zero-padded to exactly 40 bytes.
    for (int i = 0; i < 40; i++) {
      header[idx++] = (i < dataSetName.length) ? dataSetName[i] : (byte)0x00;
    }
    
    header[idx++] = (byte)rowState;
    header[idx++] = (byte)pktState;
    
    // Equal sizes mark the packet as uncompressed with 0x20; otherwise the byte is 0x4C.
    byte zipFormat = (size == zipSize) ? (byte)0x20 : (byte)0x4C;
    header[idx++] = zipFormat;
    
    byte[] s = toBytes(String.valueOf(size));
    
    // Ten digits, right-aligned and padded with '0'; with size 1234 and zipSize 1000 the field is
    // 0000001234, and it is all zeros when size equals zipSize.
    for (int i = idx + 9, j = s.length - 1; i >= idx; i--, j--) {
      header[i] = (j >= 0 && size != zipSize) ? s[j] : (byte)0x30;
    }

    byte[] zipCnt = toBytes(String.valueOf(zipSize));
    // zipSize fills the last 10 header bytes the same way, so 272 becomes 0000000272.
    for (int i = header.length - 1, j = zipCnt.length - 1; i >= header.length - 10; i--, j--) {
      header[i] = (j >= 0) ? zipCnt[j] : (byte)0x30;
    }
    
    write(header); 
  }
  
  
  
	/**
	 * Resets only the row sets; the stream and header are kept for the next response.
	 */
	public void recycle() {
		properties = new Hashtable[] { new Hashtable() };
		keys = new String[][] { new String[0] };
	}
	

	public void setOutputStream(OutputStream stream) {
    this.stream = stream;
  }


	/**
	 * Appends value to the column in the newest set, copying the array on each call; the first use
	 * of key also appends it to that set's column order. If the key already holds InputStream
	 * values, the cast throws ClassCastException.
	 */
	public void setProperty(String key, String value) {
		int count = properties.length;
		
		if (properties[count-1].containsKey(key)) {
			String[] values = (String[])properties[count-1].get(key);
      String[] tmp = new String[values.length + 1];
      System.arraycopy(values, 0, tmp, 0, values.length);
      tmp[values.length] = value;
      properties[count-1].put(key, tmp);
      
    } else {
    	properties[count-1].put(key, new String[] { value });

      String[] tmp = new String[keys[keys.length-1].length + 1];
      System.arraycopy(keys[keys.length-1], 0, tmp, 0, keys[keys.length-1].length);
      tmp[keys[keys.length-1].length] = key;
      keys[keys.length-1] = tmp;
      
    }
	}
  
  
	/**
	 * Same as the String form, but the column holds InputStream values and becomes a BLOB column
	 * in flush.
	 */
	public void setProperty(String key, InputStream value) {
		int count = properties.length;
		
	  if (properties[count-1].containsKey(key)) {
			InputStream[] values = (InputStream[])properties[count-1].get(key);
	    InputStream[] tmp = new InputStream[values.length + 1];
	    System.arraycopy(values, 0, tmp, 0, values.length);
	    tmp[values.length] = value;
	    properties[count-1].put(key, tmp);
	    
	  } else {
			properties[count-1].put(key, new InputStream[] { value });

	    String[] tmp = new String[keys[keys.length-1].length + 1];
	    System.arraycopy(keys[keys.length-1], 0, tmp, 0, keys[keys.length-1].length);
	    tmp[keys[keys.length-1].length] = key;
	    keys[keys.length-1] = tmp;
	    
	  }
	}
  
  
	/**
	 * Wraps the bytes so that available() reports their full length for sizing and reading in
	 * flush.
	 */
	public void setProperty(String key, byte[] b) {
		ByteArrayInputStream bais = new ByteArrayInputStream(b);
		setProperty(key, bais);
	}
	
}
