/*
 * Stand-in for the native RNCryptor library, whose Android .so files can't load on this JVM. It
 * keeps the two file calls that Stash makes and hands the work on to JNCryptor's AES256JNCryptor,
 * which reads and writes the RNCryptor v3 format. A wrong password ends in IOException.
 */
package tgio.rncryptor;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

public class RNCryptorNative {

    public static void encryptFile(File raw, File encrypted, String password) throws IOException {
        try {
            byte[] data = new AES256JNCryptor().encryptData(FileUtils.readFileToByteArray(raw), password.toCharArray());
            FileUtils.writeByteArrayToFile(encrypted, data);
        } catch (CryptorException e) {
            throw new IOException("Can`t encrypt " + raw, e);
        }
    }

    public static void decryptFile(File encrypted, File raw, String password) throws IOException {
        try {
            byte[] data = new AES256JNCryptor().decryptData(FileUtils.readFileToByteArray(encrypted), password.toCharArray());
            FileUtils.writeByteArrayToFile(raw, data);
        } catch (CryptorException e) {
            throw new IOException("Can`t decrypt " + encrypted, e);
        }
    }
}
