/*
 * Loads, edits and saves one XML document for subclasses that supply its location. parse reads
 * either the file URL or a given string into the shared document field, getValue and setValue read
 * and change node text by XPath, and write pretty-prints the document back to disk. The document
 * must be parsed before getValue, setValue or createElement is called, since they dereference it
 * with !!.
 */
package net.sellatro.f1_2017.lib

import java.io.FileWriter
import java.io.IOException
import java.nio.file.Paths

import org.dom4j.DocumentException
import org.dom4j.Element
import org.dom4j.io.OutputFormat
import org.dom4j.io.SAXReader
import org.dom4j.io.XMLWriter

abstract class XMLdom4j
{
    abstract val file: java.net.URL
    
    var document: org.dom4j.Document? = null
    
    // Reader that does not resolve external entities
    private fun newReader(): SAXReader
    {
        val reader = SAXReader()
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false)
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        return reader
    }
    
    @Throws(DocumentException::class)
    fun parse()
    {
        val reader = newReader()
        document = reader.read(file)
    }
    
    @Throws(DocumentException::class)
    fun parse(xml: String)
    {
        val reader = newReader()
        document = reader.read(xml.byteInputStream())
    }
    
    @Throws(IOException::class)
    fun write()
    {
        // Only the URL's path part is used, so the output goes to a local file at that path.
        val outFile = Paths.get(file.path).toFile()
        val oFmt = OutputFormat.createPrettyPrint()
        oFmt.setLineSeparator(System.getProperty("line.separator"))
        val writer = XMLWriter(FileWriter(outFile), oFmt)
        // The finally block closes the writer even when writing fails.
        try {
            writer.write(document)
            writer.flush()
        } finally {
            writer.close()
        }
    }
    
    @Throws(DocumentException::class)
    fun getValue(key: String): String
    {
        var str = ""
        
        // A key that matches no node gives an empty string, the same result as a node with empty
        // text.
        document!!.selectSingleNode(key)?.let { str = it.stringValue }
        
        return str
    }
    
    @Throws(DocumentException::class)
    fun setValue(key: String, v: String): Boolean
    {
        // When the key matches nothing, the path is created first and then selected again; for
        // example, "/config/app/name" on root "config" adds "app" and then "name".
        val node = document!!.selectSingleNode(key) ?: run {
            createElement(key)
            document!!.selectSingleNode(key)
        }
        
        node.text = v
        return true
    }
    
    // Creates the missing elements of a slash-separated path below the root element;
    // a part such as target[@id='1'] is found and made with its attribute
    @Throws(DocumentException::class)
    fun createElement(key: String)
    {
        val keys = key.split('/')
        var el = document!!.rootElement
        
        for (part in keys)
        {
            if (part.isNotEmpty())
            {
                // A part that names the root, while still at the root, is skipped rather than
                // added as a child.
                if (el != document!!.rootElement || document!!.rootElement.name != part)
                {
                    // For "target[@id='1']" the groups are "target", "id" and "1"; a plain part
                    // gives null.
                    val attr = Regex("(.+)\\[@(.+)='(.*)']").matchEntire(part)?.groupValues
                    var chk = el.selectSingleNode(part) as Element?
                    if (chk == null)
                    {
                        chk = el.addElement(attr?.get(1) ?: part)
                        if (attr != null) chk.addAttribute(attr[2], attr[3])
                    }
                    el = chk
                }
            }
        }
    }
    
    @Throws(DocumentException::class)
    fun load()
    {
        // Same as parse() from the file URL.
        parse()
    }
}
