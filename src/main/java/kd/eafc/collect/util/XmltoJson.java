/*
 * Converts XML from a string, a byte stream or a file path into a fastjson JSONObject keyed by
 * element names, with one top-level key for the root. Each entry point parses with a dom4j reader
 * that has external entities and DTD loading switched off. When the parser reports an invalid XML
 * character, it strips control characters and parses again. The string entry walks the tree with
 * iterateNodes2, which also collapses single-child elements, while the stream and path entries use
 * iterateNodes. Both walkers read only element names and text, never attributes.
 */
package kd.eafc.collect.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.util.FileUtils;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class XmltoJson {

	private static final Log LOGGER = LogFactory.getLog(XmltoJson.class);

	/**
	 * 非法 XML 字符过滤正则
	 * 匹配 XML 1.0 不允许的控制字符（#x9、#xA、#xD 除外）
	 */
	private static final Pattern INVALID_XML_CHARS =
			Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]");

	public static JSONObject xml2Json(String xmlString) throws Exception {

		JSONObject jsonObject = new JSONObject();

		Document document = parseTextLenient(xmlString);

		// Only sets the encoding declared on the document. The walkers never read it, so the JSON
		// is unaffected.
		document.setXMLEncoding("utf-8");

		Element root = document.getRootElement();

		iterateNodes2(root, jsonObject);

		return jsonObject;
	}

	public static JSONObject xmltoJson(InputStream inputStream) throws Exception {

		JSONObject jsonObject = new JSONObject();
		byte[] bytes = IOUtils.toByteArray(inputStream);
		// The whole stream is read into a byte array first so the same bytes can be decoded and
		// parsed again if cleaning is needed.
		Document document = parseBytesLenient(bytes);
		document.setXMLEncoding("utf-8");
		Element root = document.getRootElement();

		iterateNodes(root, jsonObject);

		return jsonObject;
	}

	public static JSONObject xmltoJson(String xmlPath) throws Exception {

		JSONObject jsonObject = new JSONObject();
		File file = FileUtils.createNewFile(xmlPath);
		Document document;
		try {
			// The file is parsed straight from disk first. Only an invalid-character error leads
			// to the fallback, which decodes the bytes as UTF-8 and hands them to
			// parseTextLenient. That tries the text unchanged before stripping it. Any other parse
			// error is rethrown.
			document = createSafeReader().read(file);
		} catch (DocumentException e) {
			// 仅对"非法 XML 字符"二次解析
			if (!isInvalidXmlCharError(e)) {
				throw e;
			}
			LOGGER.warn("XML 解析命中非法字符，启用清洗回退，path={}", xmlPath);
			byte[] bytes = Files.readAllBytes(file.toPath());
			document = parseTextLenient(new String(bytes, StandardCharsets.UTF_8));
		}
		document.setXMLEncoding("utf-8");
		Element root = document.getRootElement();
		iterateNodes(root, jsonObject);

		return jsonObject;
	}

	/**
	 * 创建禁用外部实体的 SAXReader
	 */
	static SAXReader createSafeReader() throws DocumentException {
		// A SAXException from setFeature is rewrapped as DocumentException, so every parse path
		// handles a single exception type.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader;
	}

	/**
	 * 宽松解析 XML 字节流：优先直接解析；
	 * 若命中 "invalid XML character" 异常则清洗非法字符后重试。
	 */
	private static Document parseBytesLenient(byte[] bytes) throws DocumentException {
		try {
			return createSafeReader().read(new ByteArrayInputStream(bytes));
		} catch (DocumentException e) {
			if (!isInvalidXmlCharError(e)) {
				throw e;
			}
			LOGGER.warn("XML 解析命中非法字符，启用清洗回退", e);
			// The retry decodes the bytes as UTF-8 whatever encoding the document declares, then
			// removes every character INVALID_XML_CHARS matches. A second failure propagates to
			// the caller.
			String xml = new String(bytes, StandardCharsets.UTF_8);
			return createSafeReader().read(new StringReader(INVALID_XML_CHARS.matcher(xml).replaceAll("")));
		}
	}

	private static Document parseTextLenient(String xml) throws DocumentException {
		try {
			return createSafeReader().read(new StringReader(xml));
		} catch (DocumentException e) {
			if (!isInvalidXmlCharError(e)) {
				throw e;
			}
			LOGGER.warn("XML 解析命中非法字符，启用清洗回退", e);
			return createSafeReader().read(new StringReader(INVALID_XML_CHARS.matcher(xml).replaceAll("")));
		}
	}

	private static boolean isInvalidXmlCharError(Throwable e) {
		// Walks the whole cause chain, since the matching message can sit on a wrapped exception.
		// Matching uses English and Chinese message fragments, so an error reported in any other
		// wording is rethrown without the fallback.
		for (Throwable t = e; t != null; t = t.getCause()) {
			String msg = t.getMessage();
			if (msg != null && (msg.contains("invalid XML character")
					|| msg.contains("无效的 XML 字符")
					|| msg.contains("无效的XML字符"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 遍历所有节点（如果有相同的节点名称的节点，将对应的value存放到JSONArray中）
	 * 
	 * @param node
	 * @param json
	 */
	public static void iterateNodes2(Element node, JSONObject json) {
		// 获取当前节点的名称
		String nodeName = node.getName();

		// 判断已遍历的JSON中是否已经有了该节点的名称
		if (json.containsKey(nodeName)) {
			// 该节点已存在
			Object object = json.get(nodeName);

			// When a sibling of the same name is already stored, its value is reused if it is a
			// JSONArray or wrapped into a new one, and this element's value is appended. For
			// example, <r><i>1</i><i>2</i></r> becomes {"r":{"i":["1","2"]}}.
			JSONArray array = null;

			if (object instanceof JSONArray) {
				array = (JSONArray) object;
			} else {
				array = new JSONArray();

				array.add(object);
			}
			// 获取该节点下所有的子节点
			List<Element> listElement = node.elements();
			if (listElement.isEmpty()) {
				// 如果该节点下没有子节点,判断该节点是否有值
				String nodeValue = node.getText();

				array.add(nodeValue);

				json.put(nodeName, array);

				return;
			}
			// 如果节点下有子节点,对子节点进行遍历
			JSONObject newJson = new JSONObject();
			for (Element e : listElement) {
				// 递归遍历当前节点所有的子节点
				iterateNodes2(e, newJson);
			}

			array.add(newJson);

			json.put(nodeName, array);

			return;
		}

		// 该节点不存在

		// 获取该节点下所有的子节点
		List<Element> listElement = node.elements();
		// An element with no child elements stores its text, which is the empty string for an
		// empty element. Text mixed between child elements is never read.
		if (listElement.isEmpty()) {
			// 如果该节点下没有子节点,判断该节点是否有值
			String nodeValue = node.getText();

			json.put(nodeName, nodeValue);

			return;
		}
		// 如果节点下有子节点,对子节点进行遍历
		JSONObject object = new JSONObject();

		for (Element e : listElement) {
			// 递归遍历当前节点所有的子节点
			iterateNodes2(e, object);
		}

		// 说明只有一个元素 非数组
		if (1 == listElement.size()) {
			Object firstValue = object.get(listElement.get(0).getName());

			if (!(firstValue instanceof JSONObject)) {
				json.put(nodeName, firstValue);

				return;
			}
			JSONObject jsonObject = (JSONObject) firstValue;
			JSONArray array = new JSONArray();

			array.add(jsonObject);

			object.put(listElement.get(0).getName(), array);
		}
		json.put(nodeName, object);
	}

	/**
	 * 遍历所有节点
	 * 
	 * @param node
	 * @param json
	 */
	public static void iterateNodes(Element node, JSONObject json) {
		// 获取当前节点的名称
		String nodeName = node.getName();
		// 判断已遍历的JSON中是否已经有了该节点的名称
		if (json.containsKey(nodeName)) {
			// 该节点已存在
			Object object = json.get(nodeName);
			JSONArray array = null;
			if (object instanceof JSONArray) {
				array = (JSONArray) object;
			} else {
				array = new JSONArray();
				array.add(object);
			}
			// 获取该节点下所有的子节点
			List<Element> listElement = node.elements();
			if (listElement.isEmpty()) {
				// 如果该节点下没有子节点,判断该节点是否有值
				String nodeValue = node.getText();
				array.add(nodeValue);
				json.put(nodeName, array);
				return;
			}
			// 如果节点下有子节点,对子节点进行遍历
			JSONObject newJson = new JSONObject();
			for (Element e : listElement) {
				// 递归遍历当前节点所有的子节点
				iterateNodes(e, newJson);
			}
			array.add(newJson);
			json.put(nodeName, array);
			return;
		}
		// 该节点不存在
		// 获取该节点下所有的子节点
		List<Element> listElement = node.elements();
		if (listElement.isEmpty()) {
			// 如果该节点下没有子节点,判断该节点是否有值
			String nodeValue = node.getText();
			json.put(nodeName, nodeValue);
			return;
		}
		// 如果节点下有子节点,对子节点进行遍历
		JSONObject object = new JSONObject();
		for (Element e : listElement) {
			// 递归遍历当前节点所有的子节点
			iterateNodes(e, object);
		}

		// Unlike iterateNodes2, a single child is not collapsed, so <a><b>1</b></a> stays
		// {"a":{"b":"1"}}. Repeated names are gathered into arrays the same way.
		json.put(nodeName, object);

	}

	/**
	 * 递归，将json中的对象都转换成map
	 * 
	 * @param json
	 * @return map
	 */
	public static Map parseJson2Map(JSONObject json) {
		// JSONObject elements of a JSONArray become maps. Plain text elements, like those built for
		// repeated leaf elements, are kept as they are. Key order is not kept.
		Map<String, Object> map = new HashMap<String, Object>(8);
		for (Object k : json.keySet()) {
			Object v = json.get(k);
			if (v instanceof JSONArray) {
				List<Object> list = new ArrayList<Object>();
				Iterator<Object> it = ((JSONArray) v).iterator();
				while (it.hasNext()) {
					Object item = it.next();
					if (item instanceof JSONObject) {
						list.add(parseJson2Map((JSONObject) item));
					} else {
						list.add(item);
					}
				}
				map.put(k.toString(), list);

			} else if (v instanceof JSONObject) {
				map.put(k.toString(), parseJson2Map((JSONObject) v));
			} else {
				map.put(k.toString(), v);
			}
		}
		return map;
	}

	/**
	 * 去除List里面的重复
	 * @param list
	 */
	public static List removeDuplicate(List list) {
		// The caller's list is changed in place: it is cleared and refilled from the HashSet, so
		// duplicates go and the order follows the set. The returned list is a separate one that
		// also drops elements whose text is exactly .xml. For example, [a.xml, .xml, a.xml] leaves
		// the caller's list with the two distinct values and returns [a.xml]. Elements must be
		// non-null because toString is called on each.
		HashSet set = new HashSet<>(list);
		list.clear();
		list.addAll(set);
		list = (List) list.stream().filter(element -> ! ".xml".equals(element.toString())).distinct().collect(Collectors.toList());
		return list;
	}
}
