/*
 * Turns a Vega-Lite specification into a serialized display bundle that renders the chart as HTML,
 * with a plain-text alternative. The spec is written to JSON and inlined into a script. That
 * script finds its own output div, loads the Vega libraries if needed and embeds the chart. One
 * random container id scopes all of it.
 */
package com.intellij.dataspell.jupyter.customCells.visualization.letsPlot

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson

import java.util.UUID

fun buildVegaLiteHtml(vegaSpec: Map<String, Any?>): String {
  // A fresh id on every call keeps the CSS rules and the getElementById fallback tied to this one
  // chart when several outputs share a page. Removing the four dashes from the 36-character UUID
  // string leaves 32 characters.
  val containerId = "altair-viz-${UUID.randomUUID().toString().replace("-", "")}"

  // Escaping "</" stops a string value such as "</script>" from ending the script block early. It
  // is emitted as "<\/script>", which JavaScript reads back as the same text.
  val jsonIndented = jackson.writeValueAsString(vegaSpec).replace("</", "<\\/")

  // Every entry except the last ends in a newline so the list can be stored as an array of lines.
  // If an AMD loader is present, the script goes through requirejs. Otherwise it loads vega,
  // vega-lite and vega-embed one after another, skipping any library whose version VEGA_DEBUG
  // already records. Because showError rethrows, displayChart runs only when all three loads
  // succeed.
  val htmlLines = listOf(
    "\n",
    "<style>\n",
    "  #$containerId.vega-embed {\n",
    "    width: 100%;\n",
    "    display: flex;\n",
    "  }\n",
    "\n",
    "  #$containerId.vega-embed details,\n",
    "  #$containerId.vega-embed details summary {\n",
    "    position: relative;\n",
    "  }\n",
    "</style>\n",
    "<div id=\"$containerId\"></div>\n",
    "<script type=\"text/javascript\">\n",
    "  var VEGA_DEBUG = (typeof VEGA_DEBUG == \"undefined\") ? {} : VEGA_DEBUG;\n",
    "  (function(spec, embedOpt){\n",
    "    let outputDiv = document.currentScript.previousElementSibling;\n",
    "    if (outputDiv.id !== \"$containerId\") {\n",
    "      outputDiv = document.getElementById(\"$containerId\");\n",
    "    }\n",
    "\n",
    "    const paths = {\n",
    "      \"vega\": \"https://cdn.jsdelivr.net/npm/vega@5?noext\",\n",
    "      \"vega-lib\": \"https://cdn.jsdelivr.net/npm/vega-lib?noext\",\n",
    "      \"vega-lite\": \"https://cdn.jsdelivr.net/npm/vega-lite@5.20.1?noext\",\n",
    "      \"vega-embed\": \"https://cdn.jsdelivr.net/npm/vega-embed@6?noext\",\n",
    "    };\n",
    "\n",
    "    function maybeLoadScript(lib, version) {\n",
    "      var key = `\${lib.replace(\"-\", \"\")}_version`;\n",
    "      return (VEGA_DEBUG[key] == version) ?\n",
    "        Promise.resolve(paths[lib]) :\n",
    "        new Promise(function(resolve, reject) {\n",
    "          var s = document.createElement('script');\n",
    "          document.getElementsByTagName(\"head\")[0].appendChild(s);\n",
    "          s.async = true;\n",
    "          s.onload = () => {\n",
    "            VEGA_DEBUG[key] = version;\n",
    "            return resolve(paths[lib]);\n",
    "          };\n",
    "          s.onerror = () => reject(`Error loading script: \${paths[lib]}`);\n",
    "          s.src = paths[lib];\n",
    "        });\n",
    "    }\n",
    "\n",
    "    function showError(err) {\n",
    "      outputDiv.innerHTML = `<div class=\"error\" style=\"color:red;\">\${err}</div>`;\n",
    "      throw err;\n",
    "    }\n",
    "\n",
    "    function displayChart(vegaEmbed) {\n",
    "      vegaEmbed(outputDiv, spec, embedOpt)\n",
    "        .catch(err => showError(`Javascript Error: \${err.message}<br>This usually means there's a typo in your chart specification. See the javascript console for the full traceback.`));\n",
    "    }\n",
    "\n",
    "    if(typeof define === \"function\" && define.amd) {\n",
    "      requirejs.config({paths});\n",
    "      let deps = [\"vega-embed\"];\n",
    "      require(deps, displayChart, err => showError(`Error loading script: \${err.message}`));\n",
    "    } else {\n",
    "      maybeLoadScript(\"vega\", \"5\")\n",
    "        .then(() => maybeLoadScript(\"vega-lite\", \"5.20.1\"))\n",
    "        .then(() => maybeLoadScript(\"vega-embed\", \"6\"))\n",
    "        .catch(showError)\n",
    "        .then(() => displayChart(vegaEmbed));\n",
    "    }\n",
    "  })($jsonIndented, {\"mode\": \"vega-lite\"});\n",
    "</script>",
  )

  // The two keys are MIME types: text/html holds the line array, and text/plain holds a short
  // placeholder as the alternative.
  val data = jackson.createObjectNode().apply {
    set<ObjectNode>("text/html", jackson.valueToTree(htmlLines))
    set<ObjectNode>("text/plain", jackson.valueToTree(listOf("alt.Chart(...)")))
  }

  return jackson.writeValueAsString(data)
}
