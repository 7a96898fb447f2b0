package mil.bravinix.fnmoc.rulebot.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;

import mil.bravinix.fnmoc.commons.multipart.MimeItem;
import mil.bravinix.fnmoc.commons.multipart.MimeItemException;
import mil.bravinix.fnmoc.commons.multipart.MimeItemReader;

/**
 * Reads a data part into a new file, named by the part's filename header, in a temporary folder of
 * its own. The item's contents is the file's path, its count the number of bytes and its time the
 * milliseconds the transfer took.
 */
public class MimeFileItemReader extends MimeItemReader {

    /**
     * Writes the part to a new file and notifies the listeners.
     *
     * @param headers the part's MIME headers
     * @param reader  the part's contents
     * @return the item holding the path of the file written
     */
    public MimeItem readMimeItem(Map<String, String> headers, InputStream reader)
            throws IOException, MimeItemException {
        long baseTime = System.currentTimeMillis();
        String name = headers.get("filename");
        name = (name == null || name.trim().equals("")) ? "data" : new File(name.trim()).getName();
        File folder = Files.createTempDirectory("rulebot").toFile();
        folder.deleteOnExit();
        File file = new File(folder, name);
        long count = 0;
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] b = new byte[4096];
            int nread;
            while ((nread = reader.read(b)) > 0) {
                out.write(b, 0, nread);
                count += nread;
            }
        } finally {
            out.close();
        }
        MimeItem item = new MimeItem(headers, file.getPath(), System.currentTimeMillis() - baseTime);
        item.setCount(count);
        fireItemRead(item);
        return item;
    }
}
