/*
 * Computes an MD5 fingerprint of a database directory by streaming every ".dat" file in its "log"
 * subdirectory through one digest, in file-name order, and returning the result as a hexadecimal
 * string.
 */
package ilib.server.api;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.bind.annotation.adapters.HexBinaryAdapter;

public class UtilsForServerAndLS
{
  public static String hashLdbDatabase(final Path ldbPath) throws NoSuchAlgorithmException,
      FileNotFoundException, IOException
  {
    //calculate the hash on the fly over the sorted .dat files in the "log" directory
    final MessageDigest digest = MessageDigest.getInstance("md5");

    final byte[] buffer = new byte[8192];
    int len;

    final Path datFilesPath = ldbPath.resolve("log");
    final String[] datFiles = datFilesPath.toFile().list();
    // list() gives null when "log" is missing, is not a directory or cannot be read, and the
    // method then returns null instead of a hash.
    if (datFiles == null)
      return null;
    // Sorting by name makes the hash independent of the order in which the file system lists
    // entries; a directory with no ".dat" files yields the digest of empty input.
    Arrays.sort(datFiles);
    for (final String file : datFiles)
    {
      if (file.endsWith(".dat"))
        try (FileInputStream fileInputStream = new FileInputStream(datFilesPath.resolve(file).toFile()))
        {
          while (-1 != (len = fileInputStream.read(buffer)))
            digest.update(buffer, 0, len);
        }
    }

    //the hash of all .dat files concatenated
    final byte[] md5hash = digest.digest();

    return new HexBinaryAdapter().marshal(md5hash);
  }
}
