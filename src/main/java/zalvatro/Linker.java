package zalvatro;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class Linker
{

  static String lastError = "";  // error description
  static int lineCounter = 0;   // number of line in 'linkfile' at which an error occurred
  static String outputFile = null;  // output file name
  static RandomAccessFile raf = null; // output file
  static boolean hasHeader = false;  // false until first output chunk will be written into the file
  /**
   * This limit also keeps a chunk length small enough for the int casts used when chunks are
   * copied.
   */
  static final long MAX_SIZE = 1024 * 1024;  // maximum size of any chunk of data (1MB)
  static HashMap symbolMap = new HashMap();  // a map storing string symbol - string value pairs
  static String lastLineBeforeSubst = ""; // last parsed line before any symbol substitution
  static String lastLineAfterSubst = ""; // last parsed line after symbol substitution (up to error)
  static String lineBuf = ""; // currently processed line

  public static void main(String[] args)
  {
    String linkfileName = "linkfile";  // if hasn't been specified differently, will attempt to open 'linkfile' in current directory as a start point

    // check if the user wants to see help
    if(args.length > 0)
    {
      // Any first argument containing '?' also shows the help.
      if (args[0].equals("-h") || args[0].equals("--help") || args[0].indexOf("?") >= 0)
        {printHelp(); return;}
    }

    // check if the user has specified a 'linkfile'
    if(args.length > 1)
      if(args[0].equals("-f"))
        linkfileName = args[1];

    FileReader fr = null;  // initialize a reader for reading the linkfile text as a simple input text stream
    BufferedReader br = null;
    boolean proceed = true;

    // try to open the linkfile
    try
    {
      fr = new FileReader(linkfileName);
      br = new BufferedReader(fr);
    }
    catch(Exception e)
    {
      printException(e);
      return;
    }

    // try to process the linkfile
    try
    {
      // The loop stops at end of file or when a handler returns false; that failure is printed
      // once, after the loop.
      while(proceed && (lineBuf = br.readLine()) != null) // read line by line
      {
        // Comment and empty lines are counted as well, so reported numbers match the file's own
        // line numbers.
        lineCounter ++; // increment line counter (used for error reporting)

        proceed = true;
        lineBuf = lineBuf.trim();
        // Comment lines are skipped before substitution, so symbols inside them are never
        // expanded.
        if(lineBuf.startsWith("#") || lineBuf.startsWith(";") || lineBuf.startsWith("'"))  // skip comment lines
          continue;

        lastLineBeforeSubst = lineBuf; // backup the line before symbol substitution
        // Symbol lines are substituted too, so a value can use symbols defined on earlier lines.
        lineBuf = replaceSymbolsAtLine(lineBuf); // replace any symbols at the line
        lastLineAfterSubst = lineBuf; // backup line after replacement

        if(lineBuf.startsWith("binary:")) // parse 'binary' line
          proceed = doBinary(lineBuf);
        else if(lineBuf.startsWith("data:")) // parse 'data' line
          proceed = doData(lineBuf);
        else if(lineBuf.startsWith("run:") || lineBuf.startsWith("init:") || lineBuf.startsWith("runinit:")) // parse 'run', 'init' or 'runinit' line
          proceed = doJump(lineBuf);
        else if(lineBuf.startsWith("output:")) // parse 'output' line
          proceed = doOutput(lineBuf);
        else if(lineBuf.startsWith("symbol:")) // parse 'symbol' line
          proceed = doSymbol(lineBuf, false);
        else if(lineBuf.startsWith("envsymbol:")) // parse 'envsymbol' line
          proceed = doSymbol(lineBuf, true);
        else if(lineBuf.equals("")) // ignore empty lines
          ;
        else
        {
          lastError = "Syntax error"; // any other line is an error
          printError();
          // The error is printed here and proceed stays true, so the check after the loop does not
          // print it again.
          break;
        }
      }
      if(!proceed) printError();
    }
    catch(Exception e)
    {
      printException(e);
      try
      {
        // The output file is closed here so that data already written reaches the disk before the
        // program ends.
        if(raf != null) raf.close(); // close the output file
        br.close(); // close the reader
      }
      catch(Exception e1)
      {
        printException(e1);
      }
      return;
    }
    try
    {
      br.close(); // close the reader
    }
    catch(Exception e)
    {
      printException(e);
    }
  }

  static boolean doBinary(String lb) // 'binary: <file>' - link binary
  {
    if(raf == null) // file check
    {
      lastError = "Error: 'binary' line reached, but no output file was specified before";
      return false;
    }
    int[] bin = null;
    RandomAccessFile rafData = null; // data file
    long dataLen = 0;
    String dataFile = lb.replaceFirst("binary:", "").trim(); // get data file name without 'binary:' prefix

    try
    {
      rafData = new RandomAccessFile(dataFile, "r"); // open data file
      long incomingFileLength = rafData.length();
      if( incomingFileLength > MAX_SIZE )  // check data file size
        {lastError = "Error: Binary file '" + dataFile + "' is too large"; rafData.close(); return false;}

      // Shorter files are rejected before the header check, which reads two bytes from the file.
      if( incomingFileLength < 4 )  // check data file size
        {lastError = "Error: Binary file '" + dataFile + "' is too small"; rafData.close(); return false;}

    }
    catch(Exception e)
      {lastError = "Error: Unable to open data file: '" + dataFile + "'"; return false;}

    try
    {
      if(!hasHeader) // if the file header hasn't been already written at this output file
      {
        int i0 = rafData.read();
        int i1 = rafData.read();
        rafData.seek(0);
        // Only the first chunk of an output file is checked; a binary that already begins with FF
        // FF is copied whole, including its own header, so none is added in front of it.
        if(i0 != 0xFF || i1 != 0xFF)  // if binary already contains starting header, then do not write it
        {
          raf.writeByte(0xFF); // write header
          raf.writeByte(0xFF);
        }
        hasHeader = true;
      }
      // The int cast cannot overflow because the length was limited to MAX_SIZE above.
      byte data[] = new byte[(int) rafData.length()]; // get input file bytes
      rafData.readFully(data);
      rafData.close();
      raf.write(data); // write them
    }
    catch (Exception e)
      {lastError = "Error: Unable to write data"; return false;}
    return true;
  }

  static boolean doData(String lb)  // 'data: <address>, <datafile>' - link raw data
  {
    if(raf == null) // file check
    {
      lastError = "Error: 'data' line reached, but no output file was specified before";
      return false;
    }
    int address = 0;
    long dataLen = 0;
    String dataFile = lb.replaceFirst("data:", "").trim(); // get line content without 'data:' prefix

    try
    {
      // extract begin address and data file name
      int indexOfComma = dataFile.indexOf(",");
      // A missing comma makes indexOf return -1, substring throws, and the line is reported as
      // malformed.
      String addressStr = dataFile.substring(0, indexOfComma);
      dataFile = dataFile.substring(indexOfComma + 1).trim();

      addressStr = addressStr.trim(); // get address
      int radix = 10;
      // A leading '$' means hexadecimal; anything else is parsed as decimal.
      if( addressStr.startsWith("$") ) // check if the address is in hexadecimal format
        {radix = 16;addressStr = addressStr.substring(1);}
       address = Integer.parseInt(addressStr, radix); // parse address
       addressStr = null;
     }
     catch(Exception e) // problem with parsing file and/or address
       {lastError = "Error: Malformed pair address,data file name"; return false;}

    RandomAccessFile rafData = null; // data file
    try
    {
      rafData = new RandomAccessFile(dataFile, "r"); // open data file
      dataLen = rafData.length();
      if( dataLen > MAX_SIZE )  // check input file size
        {lastError = "Error: Data file is too large"; rafData.close(); return false;}
    }
    catch(Exception e)
      {lastError = "Error: Unable to open data file: '" + dataFile + "'"; return false;}

    try
    {
      // Every output file starts with a single FF FF header, written before its first chunk of any
      // kind.
      if(!hasHeader) // if the file header hasn't been already written at this output file
      {
        raf.writeByte(0xFF); // write header
        raf.writeByte(0xFF);
        hasHeader = true;
      }
      // Start and end addresses are stored low byte first, end inclusive; e.g. address $2000 with
      // a 100-byte file writes 00 20 63 20, since 8192 + 100 - 1 = 8291 = $2063.
      raf.writeByte(address % 256); // write (data) file range (begin and end address)
      raf.writeByte(address / 256);
      raf.writeByte((address + (int) dataLen - 1) % 256);
      raf.writeByte((address + (int) dataLen - 1) / 256);
      byte data[] = new byte[(int) rafData.length()]; // get input file bytes
      rafData.readFully(data);
      rafData.close();
      raf.write(data); // write them
    }
    catch (Exception e)
      {lastError = "Error: Unable to write data"; return false;}
    return true;
  }

  static boolean doJump(String lb)  // 'init/run: $addr' or 'runinit: $run, $init' - write init/run vector record
  {
     if(outputFile == null) // an output file check
    {
      lastError = "Error: 'jump' line reached, but no output file was specified before";
      return false;
    }
    try
    {
      if(!hasHeader) // if the file header hasn't been already written at this output file
      {
        raf.writeByte(0xFF); // write header
        raf.writeByte(0xFF);
        hasHeader = true;
      }
      int vector = 0; // vector address
      int addr = 0;
      // Expected format is 'runinit: <run>, <init>'; each address may independently use '$' for
      // hexadecimal.
      if(lb.startsWith("runinit:")) // combined jump format (runinit: $2000, $2000)
      {
        lb = lb.replaceFirst("runinit:", "").trim();
        int runAddr, initAddr;
        try
        {
          int indexOfComma = lb.indexOf(',');
          String runAddrStr = lb.substring(0, indexOfComma); // obtain run jump
          String initAddrStr = lb.substring(indexOfComma + 1, lb.length()); // obtain init jump
          runAddrStr = runAddrStr.trim();
          initAddrStr = initAddrStr.trim();

          int radixRun = 10, radixInit = 10;  // by default assume both are decimals

          // check run add radix
          if(runAddrStr.startsWith("$")) // the jump is a hexadecimal number
          {
            runAddrStr = runAddrStr.substring(1);
            radixRun = 16;
          }
          // check init add radix
          if(initAddrStr.startsWith("$")) // the jump is a hexadecimal number
          {
            initAddrStr = initAddrStr.substring(1);
            radixInit = 16;
          }
          // extract addresses
          runAddr = Integer.parseInt(runAddrStr, radixRun);
          initAddr = Integer.parseInt(initAddrStr, radixInit);
        }
        catch(Exception e)
        {
          lastError = "Error: Malformed jump address";
          return false;
        }
        // now write run and init vector header info
        raf.writeByte(0xE0); // write vector range $02E0-$02E3
        raf.writeByte(0x02);
        raf.writeByte(0xE3);
        raf.writeByte(0x02);
        raf.writeByte(runAddr % 256); // write run vector
        raf.writeByte(runAddr / 256);
        raf.writeByte(initAddr % 256); // write init vector
        raf.writeByte(initAddr / 256);
        return true;
      }

      // single line jump is to be extracted (init: OR run:)
      if(lb.startsWith("run:"))  // if it starts with 'run' then write run vector
      {
        vector = 0x02E0; // set vector address
        lb = lb.replaceFirst("run:", ""); // get address
      }
      if(lb.startsWith("init:")) // if it starts with 'init' then write init vector
      {
        vector = 0x02E2; // set vector address
        lb = lb.replaceFirst("init:", ""); // get address
      }

      try
      {
        lb = lb.trim(); // parse address
        int radix = 10;

        if( lb.startsWith("$") )
          {radix = 16;lb = lb.substring(1);}
        addr = Integer.parseInt(lb, radix);
      }
      catch(Exception e)
        {lastError = "Error: Malformed jump address"; return false;}

      // now write vector header info
      raf.writeByte(vector % 256); // write vector header info
      raf.writeByte(vector / 256);
      raf.writeByte((vector + 1) % 256);
      raf.writeByte((vector + 1) / 256);
      raf.writeByte(addr % 256); // write address
      raf.writeByte(addr / 256);
    }
    catch (Exception e)
      {lastError = "Error: Unable to write data"; return false;}
    return true;
  }

  static boolean doOutput(String lb) // 'output:' - prepare specified file for output
  {
    String outFile = lb.replaceFirst("output:", "").trim();
    try
    {
      // The old file is closed before a new one is opened, so each 'output:' line starts a
      // separate file.
      if(raf != null)  raf.close();// close the old output file
    }
    catch(Exception e)
      {lastError = "Error: Unable to close file"; return false;}
    finally{raf = null;}

    try
    {
      // The new file has no header yet, so the first chunk written will add one.
      hasHeader = false; // mark that the new file doesn't have a header
      outputFile = outFile;  // store the new output file
      raf = new RandomAccessFile(outputFile, "rw"); // open
      // An existing file is truncated, so its old contents never remain after the new data.
      raf.setLength(0); // remove previous data
      raf.seek(0); // ensure writing will start at the begin of the file
      return true;
    }
    catch(Exception e)
      {lastError = "Error: Unable to open output file: '" + outputFile + "'"; return false;}
  }

  static boolean doSymbol(String lb, boolean bEnvSymbol) // 'symbol: <name>=<value>' - add a new symbol to the internal symbol set
  {
    String inputLine = "";
    if (!bEnvSymbol)  // check line prefix
      inputLine = lb.replaceFirst("symbol:", "");
    else
      inputLine = lb.replaceFirst("envsymbol:", "");

    inputLine = inputLine.trim();

    String key=null, value=null;
    try
    {
      int indexOfEqual = inputLine.indexOf("=");
      // No '=' makes indexOf return -1 and substring throw; the key is everything before the first
      // '=', so spaces before it stay part of the name.
      key = inputLine.substring(0, indexOfEqual);
      if (!bEnvSymbol)  // check line prefix
        value = inputLine.substring(indexOfEqual + 1);
      else
      {
        String valueFromEnv = inputLine.substring(indexOfEqual + 1);
        // An unset environment variable gives null, which the check below reports as an error.
        value = System.getenv(valueFromEnv); // get the value from the evironment
      }
    }
    catch(Exception e)
    {
      lastError = "Error: Invalid symbol assignment";
      return false;
    }
    if(key == null || value == null)
    {
      lastError = "Error: General problem in symbol assignment";
      return false;
    }
    // Defining a name again overwrites its earlier value.
    symbolMap.put(key, value); // store the new key and value
    return true;
  }

  static void printError() // print error description with current line stats
  {
    StringBuffer sb = new StringBuffer();
    sb.append(lineCounter);
    sb.append(':');
    sb.append(lastError);
    System.out.println(sb.toString());
    System.out.println(lastLineBeforeSubst);
    // The substituted form is printed only when substitution changed the line.
    if (!lastLineBeforeSubst.equals(lastLineAfterSubst))
      System.out.println(lastLineAfterSubst);
  }

  static boolean checkParam(String param, String[] paramArr) // check if string 'param' exists in the 'paramArr' string array
  {
    String p = "";
    int c = paramArr.length;
    for(int i = 0; i < c ; i++)
    {
      p = paramArr[i];
      if(p.equals(param))
        return true;
    }
    return false;
  }

  static void printException(Exception e) // print an exception
  {
    String emsg = e.toString();
    if(e.getMessage() != null) emsg.concat(System.getProperty("line.separator")).concat(e.getMessage());
    System.out.println(e);
  }

  static void printHelp() // print help info
  {
    System.out.println("zalvatro (PD) 2008 Acme Labs");
    System.out.println("program for linking Atari DOS 2 executables");
    System.out.println();
    System.out.println("Usage:");
    System.out.println("java -jar zalvatro.jar             Link using 'linkfile' in current directory");
    System.out.println("java -jar zalvatro.jar -f myfile   Link using 'myfile' in current directory");
    System.out.println("java -jar zalvatro.jar -h          Show this help");
    System.out.println();
    System.out.println("See linkfile.txt inside jar archive to get information about linkfile format");
  }

  // This routine will replace all occurrences of a token in the input string
  // with the output string value. For example, if the input string is A$B$C and
  // the input token is "$" and the output token is "blah", then the return string
  // will be AblahBblahC.
  public static String replaceElements(String sString, String sInputToken, String sOutputToken)
  {
    int iLen = sInputToken.length();
    int iLastIndex = -1;
    StringBuffer sb = new StringBuffer();
    if (sInputToken.length() == 0) return (sb.toString());
    int iTokenNum = 0;
    while ((sString.length()>0)&&(iTokenNum<1000)) //to ensure no endless loop
    {
      iTokenNum++;
      int iIndex = sString.indexOf(sInputToken);
      if (iIndex == -1) // No more right parts
      {
        sb.append(sString);
        break;
      }
      sb.append(sString.substring(0, iIndex)); // part before the token
      sString = sString.substring(iIndex + iLen);
      sb.append(sOutputToken);
    } // of while

    return (sb.toString());
  } // of method

  static String replaceSymbolsAtLine(String inLine)
  {
    String line = inLine;
    String symbol, value;
    // HashMap gives no fixed key order, so whether a value that contains another ${name} is
    // expanded as well depends on iteration order.
    Object[] keys = symbolMap.keySet().toArray();
    int numberOfKeys = keys.length;
    int i;

    for (i = 0; i < numberOfKeys; i++)
    {
      symbol = (String)keys[i];
      value = (String)symbolMap.get(symbol);
      // Symbols are referenced in the linkfile as ${name}.
      symbol = "${" + symbol + "}";
      line = replaceElements(line, symbol, value); // replace any occurrences of symbols
    }
    return line;
  }
}
