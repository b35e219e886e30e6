/*
 * Holds file picker preferences and round-trips them through a flat XML string. The preferences
 * are the view and sort modes, the sort direction, the hidden, render and color flags, the last
 * path and a list of file paths. toXml writes one element per field under FileSettingsInfo.
 * loadFromXml parses with XmlHelper, sets only the fields whose elements appear and appends
 * filepath entries to the current list. Path text is escaped on write, and the DOM parser turns
 * the entities back into characters on read.
 */
package com.pelvino.triton.filecache;

import android.text.TextUtils;

import com.pelvino.triton.cf.xml.XmlHelper;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileSettings {


    /**
     * Null until set or loaded, but toXml calls toString on both, so they must be set first.
     */
    private FileComparator.SortMode sortType; //排序方式
    private FilePickerDialog.ViewMode viewType;
    private boolean hidden; //是否显示隐藏文件
    /**
     * loadFromXml appends without clearing, so loading into a filled object keeps the old entries.
     */
    private ArrayList<String> filePaths = new ArrayList<>();
    private boolean render;
    private boolean color;
    private String lastPath;
    private boolean sortAscen; //是否升序排列


    public FilePickerDialog.ViewMode getViewType() {
        return viewType;
    }

    public FileComparator.SortMode getSortType() {
        return sortType;
    }

    public String getLastPath() {
        return lastPath;
    }

    /**
     * Returns the list itself, so the caller's changes alter these settings.
     */
    public ArrayList<String> getFilePaths() {
        return filePaths;
    }

    public boolean getColor() {
        return color;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isRender() {
        return render;
    }

    public boolean isSortAscen() {
        return sortAscen;
    }

    public void setColor(boolean color) {
        this.color = color;
    }

    public void setViewType(FilePickerDialog.ViewMode viewType) {
        this.viewType = viewType;
    }

    public void setSortType(FileComparator.SortMode sortType) {
        this.sortType = sortType;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setSortAscen(boolean sortAscen) {
        this.sortAscen = sortAscen;
    }

    public void setLastPath(String lastPath) {
        this.lastPath = lastPath;
    }

    public void setFilePaths(ArrayList<String> filePaths) {
        this.filePaths = filePaths;
    }

    public void setRender(boolean render) {
        this.render = render;
    }

    public boolean loadFromXml(String xml) {
        try {
            // Null or empty input returns false without parsing.
            if (TextUtils.isEmpty(xml))
                return false;

            XmlHelper xmlHelper = new XmlHelper("FileSettingsInfo");
            Document doc = xmlHelper.parse(xml);
            if (doc != null) {
                // The root's name is never checked; any root element is read.
                Element root = doc.getDocumentElement();
                if (root != null) {
                    NodeList nodes = root.getChildNodes();
                    // Only direct children of the root are examined; whitespace text nodes and
                    // unknown names match no branch.
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        String nodeName = node.getNodeName();
                        if (nodeName.equals("filePaths")) {
                            NodeList fileNodes = node.getChildNodes();
                            for (int j = 0; j < fileNodes.getLength(); j++) {
                                Node childNode = fileNodes.item(j);
                                if (childNode.getNodeName().equals("filepath")) {
                                    // An empty filepath element adds "".
                                    String filePath = xmlHelper.getNodeText(childNode);
                                    filePaths.add(filePath);
                                }
                            }
                        } else if (nodeName.equals("lastPath")) {
                            lastPath = xmlHelper.getNodeText(node);
                        } else if (nodeName.equals("hidden")) {
                            hidden = xmlHelper.getNodeBoolean(node);
                        } else if (nodeName.equals("render")) {
                            render = xmlHelper.getNodeBoolean(node);
                        } else if (nodeName.equals("color")) {
                            color = xmlHelper.getNodeBoolean(node);
                        } else if (nodeName.equals("viewtype")) {
                            // valueOf throws for unknown or empty text; the catch then returns
                            // false, but fields set by earlier elements stay changed.
                            viewType = FilePickerDialog.ViewMode.valueOf(xmlHelper.getNodeText(node));
                        } else if (nodeName.equals("sorttype")) {
                            sortType = FileComparator.SortMode.valueOf(xmlHelper.getNodeText(node));
                        } else if (nodeName.equals("sortAscen")) {
                            sortAscen = xmlHelper.getNodeBoolean(node);
                        }
                    }
                    // True once a root is read, even if no known element was found.
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        // Reached when parse returned null, the root was null or any exception was thrown.
        return false;
    }

    // 转义XML特殊字符，保证路径能被重新解析
    private static String escapeXml(String text) {
        if (text == null)
            return null;

        // Only &, < and > are replaced, which is enough for element text. "&" must go first so the
        // entities added after it are not escaped again. Example: a<b&c becomes a&lt;b&amp;c.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public String toXml() {
        StringBuffer sb = new StringBuffer();

        sb.append("<FileSettingsInfo>");
        sb.append("<hidden>");
        // Booleans are written as "true" or "false", which getNodeBoolean reads back.
        sb.append(hidden);
        sb.append("</hidden>");

        sb.append("<render>");
        sb.append(render);
        sb.append("</render>");

        sb.append("<color>");
        sb.append(color);
        sb.append("</color>");

        sb.append("<viewtype>");
        // loadFromXml restores the value with valueOf, so the text must be the constant's name;
        // default Enum.toString gives that name.
        sb.append(viewType.toString());
        sb.append("</viewtype>");

        sb.append("<sorttype>");
        sb.append(sortType.toString());
        sb.append("</sorttype>");

        sb.append("<sortAscen>");
        sb.append(sortAscen);
        sb.append("</sortAscen>");

        sb.append("<lastPath>");
        // A null or empty lastPath is written as an empty element and is read back as "", not
        // null.
        sb.append(escapeXml(TextUtils.isEmpty(lastPath) ? "" : lastPath));
        sb.append("</lastPath>");

        sb.append("<filePaths>");
        for (String path :
                filePaths) {
            sb.append("<filepath>");
            // A null entry reaches StringBuffer.append as null and is written as the text "null".
            sb.append(escapeXml(path));
            sb.append("</filepath>");
        }
        sb.append("</filePaths>");

        sb.append("</FileSettingsInfo>");

        return sb.toString();
    }
}
