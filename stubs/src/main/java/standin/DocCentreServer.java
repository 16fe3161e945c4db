// Stand-in of the document centre (outside server), on loopback: files uploaded as multipart to /file/upload
// get a file id (fd) and are read back at /doc/fileInfo/view/{fd}; folders are paths ("/app/client/bizNo/dir")
// holding file ids: /directory/associated/batch/file and /directory/associated/fileTree link files into
// folders, /directory/file/batchRm and /directory/dir/batchRm remove files or sub-folders, /directory/destroy/child
// and /directory/destroy/batchChild clear what is below folders, /doc/tree/view shows a folder's tree. Every
// answer is {errcode ("0000" on success), description, data}. Tests point FileCenterConfig.docBaseUrl at url().
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class DocCentreServer extends LoopbackServer {
    /** fd -> the file's bytes */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** fd -> {fileName, user, appGroup} */
    public final Map<String, JSONObject> fileInfo = new ConcurrentHashMap<>();
    /** folder path -> the file ids it holds */
    public final Map<String, Set<String>> folders = new TreeMap<>();

    @Override
    protected synchronized Object answer(Request request) {
        if (request.path.startsWith("/doc/fileInfo/view/")) {
            return files.get(request.path.substring("/doc/fileInfo/view/".length()));
        }
        if ("/file/upload".equals(request.path)) {
            Map<String, Part> parts = request.parts();
            Part file = parts.get("file");
            if (file == null || parts.get("appGroup") == null) {
                return result("C0002", "no file or appGroup", null);
            }
            String fd = String.valueOf(kd.bos.id.ID.genLongId());
            files.put(fd, file.content);
            fileInfo.put(fd, new JSONObject().fluentPut("fileName", file.fileName).fluentPut("user", parts.get("user").text())
                    .fluentPut("appGroup", parts.get("appGroup").text()));
            return result("0000", "success", fd);
        }
        JSONObject body = request.json();
        switch (request.path) {
            case "/directory/associated/batch/file": {
                List<String> fds = body.getJSONArray("fileFdList").toJavaList(String.class);
                if (!files.keySet().containsAll(fds)) {
                    return result("C0003", "unknown file", null);
                }
                folder(path(body.getString("rootDirPath"), body.getJSONArray("foldArr"))).addAll(fds);
                return result("0000", "success", null);
            }
            case "/directory/associated/fileTree": {
                for (Object o : body.getJSONArray("dirAssFilesList")) {
                    JSONObject one = (JSONObject) o;
                    folder(path(body.getString("rootDirPath"), one.getJSONArray("foldArr")))
                            .addAll(one.getJSONArray("fileFdList") == null ? List.of() : one.getJSONArray("fileFdList").toJavaList(String.class));
                }
                return result("0000", "success", null);
            }
            case "/directory/file/batchRm":
                folder(body.getString("parentDirPath")).removeAll(body.getJSONArray("fileFdList").toJavaList(String.class));
                return result("0000", "success", null);
            case "/directory/dir/batchRm":
                for (Object fold : body.getJSONArray("foldList")) {
                    removeTree(body.getString("parentDirPath") + "/" + fold, true);
                }
                return result("0000", "success", null);
            case "/directory/destroy/child":
                removeTree(body.getString("parentDirPath"), false);
                return result("0000", "success", null);
            case "/directory/destroy/batchChild":
                for (Object path : body.getJSONArray("parentDirPathList")) {
                    removeTree(path.toString(), false);
                }
                return result("0000", "success", null);
            case "/doc/tree/view":
                return result("0000", "success", tree(body.getJSONArray("rootFoldPath").getString(0)));
            default:
                return null;
        }
    }

    private Set<String> folder(String path) {
        return folders.computeIfAbsent(path, k -> new LinkedHashSet<>());
    }

    private static String path(String root, JSONArray folds) {
        StringBuilder b = new StringBuilder(root);
        if (folds != null) {
            folds.forEach(f -> b.append('/').append(f));
        }
        return b.toString();
    }

    /** Removes what is below the folder (and the folder itself where asked). */
    private void removeTree(String path, boolean itself) {
        folders.keySet().removeIf(p -> p.startsWith(path + "/") || (itself && p.equals(path)));
        if (!itself && folders.containsKey(path)) {
            folders.get(path).clear();
        }
    }

    private JSONObject tree(String path) {
        JSONObject node = new JSONObject(true).fluentPut("path", path)
                .fluentPut("files", new JSONArray(new ArrayList<>(folders.getOrDefault(path, Set.of()))));
        JSONArray children = new JSONArray();
        for (String p : new ArrayList<>(folders.keySet())) {
            if (p.startsWith(path + "/") && p.indexOf('/', path.length() + 1) < 0) {
                children.add(tree(p));
            }
        }
        return node.fluentPut("children", children);
    }

    private static JSONObject result(String errcode, String description, Object data) {
        return new JSONObject(true).fluentPut("errcode", errcode).fluentPut("description", description).fluentPut("data", data);
    }
}
