package de.lorberio.robotxkey.txc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Frame layout in both directions: magic 0xBE 0xEF, one length byte, that many data bytes, then
 * one checksum byte equal to the sum of all earlier bytes modulo 256.
 */
public class TxcProtocol
{
  // Variables.
  public boolean boolValid;
  public int     intMagic;
  public int     intLength;
  /**
   * Holds unsigned byte values 0..255.
   */
  public int[]   intData;
  public int     intChecksum;

  /**
   * Constructor and destructor.
   */
  public TxcProtocol()
  {
    // Reset the protocol.
    this.boolValid   = false;
    this.intMagic    = 0;
    this.intLength   = 0;
    this.intData     = null;
    this.intChecksum = 0;
  } // Constructor.

  @Override
  public void finalize()
  {
    // Reset the protocol.
    this.boolValid   = false;
    this.intMagic    = 0;
    this.intLength   = 0;
    this.intData     = null;
    this.intChecksum = 0;
  } // Destructor.

  /**
   * Utility functions.
   */
  public void availability(InputStream stream, int timeout) throws Exception
  {
    // Wait for data to arrive.
    long wait = System.currentTimeMillis() + timeout;
    // Polls available() in a busy loop for about timeout ms. It returns as soon as one byte is
    // buffered and otherwise throws.
    do
    {
      // Data has arrived.
      if (stream.available() != 0)
      {
        return;
      }
    }
    while(System.currentTimeMillis() <= wait);

    // No response.
    throw new Exception();
  } // Availability.

  /**
   * Reads one frame. boolValid is true only if the magic and the checksum match. When it is false,
   * the fields may hold partly parsed values.
   */
  public void read(InputStream stream, int timeout)
  {
    try
    {
      // Reset the protocol.
      this.boolValid = false;

      // Initialize the checksum.
      int checksum  = 0;

      // Read the header.
      byte[] rawHeader  = new byte[2];
      int[]  header     = new int[rawHeader.length];
      int    readHeader;

      // Wait for the header to arrive.
      availability(stream, timeout);

      // Acquire the header.
      readHeader = stream.read(rawHeader);
      // The second byte may arrive after the first.
      if (readHeader == 1)
      {
        availability(stream, timeout);
        readHeader += stream.read(rawHeader, 1, 1);
      }
      if (readHeader != rawHeader.length) throw new Exception();

      // Convert the header.
      for (int index = 0; index < rawHeader.length; ++index)
      {
             // Java bytes are signed, so adding 256 to negatives maps, for example, -17 to 239
             // (0xEF).
             if (rawHeader[index]  < 0)   header[index]  = rawHeader[index]  + 256;
        else if (rawHeader[index]  < 128) header[index]  = rawHeader[index]  + 0;
      }

      // Calculate the checksum.
      for (int index = 0; index < header.length; ++index)
      {
        // Running sum modulo 256. For example, 0xBE + 0xEF = 190 + 239 = 429, which leaves 173.
        checksum  += header[index];
        checksum  %= 256;
      }

      // Set the magic number.
      this.intMagic  = (header[0] << 8) +
                       (header[1] << 0);

      // Check the magic number.
      if (this.intMagic != 0xBEEF) throw new Exception();

      // Read the length.
      byte[]  rawLength = new byte[1];
      int[]   length    = new int[rawLength.length];
      int     readLength;

      // Wait for the length to arrive.
      availability(stream, timeout);

      // Acquire the length.
      readLength  = stream.read(rawLength);
      if (readLength != rawLength.length) throw new Exception();

      // Convert the length.
      for (int index = 0; index < rawLength.length; ++index)
      {
             if (rawLength[index]  < 0)   length[index]  = rawLength[index]  + 256;
        else if (rawLength[index]  < 128) length[index]  = rawLength[index]  + 0;
      }

      // Calculate the checksum.
      for (int index = 0; index < length.length;  ++index)
      {
        checksum  += length[index];
        checksum  %= 256;
      }

      // Set the length.
      this.intLength = (length[0] << 0);

      // Read the data.
      int    readData  = 0;
      // read() may return fewer bytes than asked, so the payload is gathered in a loop. A result
      // of 0 or -1 stops the loop, and the length check below then fails.
      int    onceData  = 0;

      // Allocate the data buffer.
      byte[] rawData   = new byte[this.intLength];
      int[]  data      = new int[rawData.length];

      // Read all data.
      while(readData != rawData.length)
      {
        // Wait for the data to arrive.
        availability(stream, timeout);

        // Acquire the data.
        onceData = stream.read(rawData, readData, rawData.length - readData);

        // Null bytes.
        if (onceData == 0) break;

        // End of stream.
        if (onceData == -1) break;

        // Add up the data read.
        readData += onceData;
      }

      // Check for valid data.
      if (rawData.length != readData) throw new Exception();

      // Convert the data.
      for (int index = 0; index < rawData.length; ++index)
      {
             if (rawData[index]  < 0)   data[index]  = rawData[index]  + 256;
        else if (rawData[index]  < 128) data[index]  = rawData[index]  + 0;
      }

      // Calculate the checksum.
      for (int index = 0; index < data.length;    ++index)
      {
        checksum  += data[index];
        checksum  %= 256;
      }

      // Set the data.
      this.intData = Arrays.copyOf(data, data.length);

      // Read the checksum.
      byte[] rawChecksum  = new byte[1];
      // intData is already replaced at this point, so a checksum mismatch leaves the new payload
      // in place with boolValid false.
      int[]  frameChecksum = new int[rawChecksum.length];
      int    readChecksum;

      // Wait for the checksum to arrive.
      availability(stream, timeout);

      // Acquire the checksum.
      readChecksum  = stream.read(rawChecksum);
      if (readChecksum != rawChecksum.length) throw new Exception();

      // Convert the checksum.
      for (int index = 0; index < rawChecksum.length; ++index)
      {
             if (rawChecksum[index]  < 0)   frameChecksum[index]  = rawChecksum[index]  + 256;
        else if (rawChecksum[index]  < 128) frameChecksum[index]  = rawChecksum[index]  + 0;
      }

      // Set the checksum.
      this.intChecksum = (frameChecksum[0] << 0);
      // Worked example: the magic sum of 173 plus a length of 1 gives 174. One data byte 0x41 (65)
      // brings it to 239, so the checksum byte must be 239.
      if (this.intChecksum != checksum) throw new Exception();

      // The protocol is valid.
      boolValid = true;
    }
    catch (Exception exception) { }
  } // Read.

  /**
   * Needs intData set beforehand. Each value is expected in 0..255, and the count must fit the
   * single length byte. Only IOException is caught here.
   */
  public void write(OutputStream stream)
  {
    try
    {
      // Reset the protocol.
      this.boolValid = false;

      // Initialize the bytes to be sent.
      int   index     = 0;
      // Three header bytes, the payload, and one checksum byte.
      int   bytesWrite[]  = new int[3 + this.intData.length + 1];

      // Create the telegram.
      byte[]  bytesSend = new byte[bytesWrite.length];

      // Set the magic number (MAGIC = 2).
      bytesWrite[index]  = 0xBE;
      ++index;
      bytesWrite[index]  = 0xEF;
      ++index;

      // Set the length of the data (LENGTH = 1).
      bytesWrite[index]  = this.intData.length;
      ++index;

      // Set the data (DATA).
      for (int data = 0; data < this.intData.length; ++data)
      {
        bytesWrite[index]  = this.intData[data];
        ++index;
      }

      // Calculate the checksum over all valid elements.
      int checksum  = 0;
      // The checksum slot is still 0 during this sum, so the sum covers exactly magic, length and
      // data.
      for (int byteWrite = 0; byteWrite < bytesWrite.length; ++byteWrite)
      {
        checksum  += bytesWrite[byteWrite];
        checksum  %= 256;
      }

      // Set the checksum (CHKSUM = 1).
      bytesWrite[index]  = checksum;
      ++index;

      // Convert the bytes.
      if (bytesWrite[index - 1] < 0)    bytesWrite[index - 1] += 256;
      else if (bytesWrite[index - 1] <= 127)  bytesWrite[index - 1] += 0;

      // Format the bytes.
      for (int byteSend  = 0; byteSend < bytesSend.length; ++byteSend)
      {
             // Values 128..255 are stored as negative bytes; for example, 0xBE (190) becomes -66.
             if (bytesWrite[byteSend] <= 127) bytesSend[byteSend] = (byte)(bytesWrite[byteSend] - 0);
        else if (bytesWrite[byteSend] <= 255) bytesSend[byteSend] = (byte)(bytesWrite[byteSend] - 256);
      }

      // Write the bytes to the output stream.
      stream.write(bytesSend);

      // The protocol is valid.
      this.boolValid = true;
    }
    catch (IOException exception) { }
  } // Write.

  /**
   * Succeeds only if a valid frame arrives and its payload is exactly the ASCII text CONN_ACK.
   */
  public void getConnack(InputStream stream)
  {
    // Preset the constant data.
    final int connackData[] = new int[] { 'C', 'O', 'N', 'N', '_', 'A', 'C', 'K' };
    try
    {
      // Read the TXC response.
      this.boolValid = false;
      this.read(stream, 3000);

      // Check the validity.
      if (!this.boolValid)
      {
        throw new Exception();
      }

      // Check for a successful TXC response.
      if (!Arrays.equals(this.intData, connackData))
      {
        throw new Exception();
      }

      // TXC is ready.
      this.boolValid  = true;
    }
    catch (Exception exception) { }
  } // Handshake.

  /**
   * Sends a frame with payload ECHOCHECK and expects the same payload back. intData is overwritten
   * both by the request and by the reply.
   */
  public void getEchocheck(InputStream inputStream, OutputStream outputStream)
  {
    // Preset the constant data.
    final int echoData[] = new int[] { 'E', 'C', 'H', 'O', 'C', 'H', 'E', 'C', 'K' };
    try
    {
      // Echo the packet.
      this.boolValid = false;
      this.intData   = Arrays.copyOf(echoData, echoData.length);

      // Send the request.
      this.write(outputStream);

      // Check for an error.
      if (!this.boolValid)
      {
        throw new Exception();
      }

      // Read the actual response.
      this.read(inputStream, 1000);

      // Check for an error.
      if (!this.boolValid)
      {
        throw new Exception();
      }

      // Check for a successful TXC response.
      if (!Arrays.equals(this.intData, echoData))
      {
        throw new Exception();
      }

      // Echocheck was successful.
      this.boolValid = true;
    }
    catch (Exception exception) { }
  } // Echocheck.

  /**
   * Plain-text exchange, not framed. It sends the command with CRLF, waits 5 s, then reads a
   * single chunk of at most 1024 chars.
   */
  public void getCorrect(InputStream inputStream, OutputStream outputStream)
  {
    try
    {
      // Preset the control command.
      this.boolValid            = false;
      String       sampleCmd    = "set_ebd this";
      String       sampleAck    = "";

      // Create chain and buffer reader.
      BufferedReader reader;
      reader = new BufferedReader(new InputStreamReader(inputStream));

      // Create the sample telegram.
      sampleCmd += "\r\n";
      outputStream.write(sampleCmd.getBytes());

      // Sleep for 5 seconds.
      Thread.sleep(5000);

      // Read the response.
      char[] buffer = new char[1024];
      int read      = reader.read(buffer);
      // A read result of -1 makes substring throw, which ends with boolValid false.
      sampleAck += String.valueOf(buffer).substring(0, read);

      // Cut out the command line.
      String[] cmdLine;
      // Each marker (command echo, SUCCESS, ROBO TX, >) must appear exactly once, in this order.
      // Because split drops trailing empty strings, some text must also follow each marker.
      cmdLine = sampleAck.split(Pattern.quote(sampleCmd));
      if (cmdLine.length != 2)
      {
        throw new Exception();
      }
      sampleAck = cmdLine[1];

      // Cut out the success message.
      cmdLine = sampleAck.split(Pattern.quote("SUCCESS"));
      if (cmdLine.length != 2)
      {
        throw new Exception();
      }
      sampleAck = cmdLine[1];

      // Cut out the TXC hostname.
      cmdLine = sampleAck.split(Pattern.quote("ROBO TX"));
      if (cmdLine.length != 2)
      {
        throw new Exception();
      }
      sampleAck = cmdLine[1];

      // Cut out the prompt.
      cmdLine = sampleAck.split(Pattern.quote(">"));
      if (cmdLine.length != 2)
      {
        throw new Exception();
      }
      sampleAck = cmdLine[1];

      // The response is correct.
      this.boolValid = true;
    }
    // Keeps the interrupt of a paused screen for the calling thread.
    catch(InterruptedException exception) { Thread.currentThread().interrupt(); }
    catch(Exception exception) { }
  } // Correct.
} // The TxcProtocol.
