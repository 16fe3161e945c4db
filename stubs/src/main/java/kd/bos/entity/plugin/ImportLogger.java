// Stand-in of the host platform's import logger: the messages an import writes, per row of the file.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> messages = new ArrayList<>();

    public ImportLogger log(Integer rowIndex, String message) {
        messages.add((rowIndex == null ? "" : rowIndex + ": ") + message);
        return this;
    }

    public List<String> getMessages() {
        return messages;
    }
}
