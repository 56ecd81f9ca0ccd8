package com.intellij.dataspell.charteditor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import org.jetbrains.annotations.TestOnly
import org.jetbrains.letsPlot.vegalite.VegaLiteConverter
import kotlin.math.abs

fun vegaLiteToChartData(jsonContent: String): DSChartData {
    val contentParsed = Json.parseToJsonElement(jsonContent) as JsonObject
    val contentAsMap = convertJsonObject(contentParsed)

    // Rows come only from inline `data.values`. A missing data block or a non-list value gives no
    // rows, and elements that are not maps are skipped.
    val vals = ((contentAsMap["data"] as? Map<*, *>)?.get("values") as? List<*>)
        ?.mapNotNull { it as? Map<*, *> }
        ?: emptyList()
    // Rows keep only String keys and drop null values.
    val values: List<Map<String, Any?>> = vals.map { row ->
        val m = LinkedHashMap<String, Any?>(row.size)
        for ((k, v) in row) {
            val key = k as? String ?: continue
            // Null cells are dropped rather than stored, so a key present only as null in every
            // row never reaches the header.
            if (v != null) m[key] = v
        }
        m
    }

    val header = headerFromValues(values)
    // A root that already has mark or encoding is treated as a unit spec, and any `layer` beside
    // it is ignored for entity building.
    val hasUnitAtRoot = contentAsMap.containsKey("encoding") || contentAsMap.containsKey("mark")
    val layer = contentAsMap["layer"]
    // Layered spec without a root unit: lift mark/encoding from the first layer that has an encoding.
    val spec: Map<String, Any?> = if (!hasUnitAtRoot && layer is List<*> && layer.isNotEmpty()) {
        // Takes the first layer that has an encoding, or the first layer if none does. A layer
        // that is not a map leaves the spec unchanged.
        val unit = (layer.firstOrNull { it is Map<*, *> && it.containsKey("encoding") } ?: layer.firstOrNull()) as? Map<*, *>
        if (unit != null) {
            contentAsMap.toMutableMap().apply {
                unit["mark"]?.let { put("mark", it) }
                unit["encoding"]?.let { put("encoding", it) }
                // `layer` is removed so the lifted spec reads as a single unit. The stored
                // vegaSpec (contentAsMap) still keeps its layers.
                remove("layer")
            }
        } else contentAsMap
    } else contentAsMap
    val entity = vegaLiteToEntity(spec, header)
    val columns = vegaLiteColumnsFromValues(header, values)
    val columnarData = toColumnarData(values)
    return DSChartData(entity, columns, values, columnarData, contentAsMap)
}

/**
 * Indices outside the header are ignored. A pie counts theta instead of its x/y fields.
 */
val DSChartData.usedColumns: Set<String>
    get() {
        val header = columns.map { it.name }
        return buildSet {
            fun addIdx(idx: Int?) {
                if (idx != null && idx in header.indices) add(header[idx])
            }
            addIdx(entity.colorField)
            addIdx(entity.sizeField)
            addIdx(entity.shapeField)
            addIdx(entity.opacity?.fieldIndex)
            addIdx(entity.order?.fieldIndex)
            if (entity.chartType == ChartType.PIE) {
                addIdx(entity.theta?.fieldIndex)
            }
            else {
                entity.xAxisFields.forEach { addIdx(it) }
                entity.yAxisFields.forEach { addIdx(it) }
            }
        }
    }

fun headerFromValues(values: List<Map<String, Any?>>): List<String> {
    if (values.isEmpty()) return emptyList()
    // The capacity is only a sizing hint from the first row, with a floor of 4.
    val seen = LinkedHashSet<String>(values.first().size.coerceAtLeast(4))
    for (row in values) {
        for (key in row.keys) {
            // The column order is the first-appearance order across all rows. For example, rows
            // {a,b} and {c,a} give [a,b,c].
            seen.add(key)
        }
    }
    return seen.toList()
}

private fun toVegaLiteType(raw: String?): VegaLiteType? =
    when (raw?.lowercase()) {
        "quantitative" -> VegaLiteType.QUANTITATIVE
        "nominal" -> VegaLiteType.NOMINAL
        "ordinal" -> VegaLiteType.ORDINAL
        "temporal" -> VegaLiteType.TEMPORAL
        "geojson" -> VegaLiteType.GEOJSON
        else -> null
    }

/**
 * Parses Vega-Lite aggregate tokens from a Map-based vega spec (post convertJsonObject). Empty/missing/"none"
 * returns [Aggregation.none]. Accepts both Vega-Lite vocabulary (mean, nunique) and entity names (avg, distinct).
 */
private fun parseAggregationToken(raw: Any?): Aggregation =
    when ((raw as? String)?.trim()?.lowercase()) {
        "sum" -> Aggregation.sum
        "mean", "average", "avg" -> Aggregation.mean
        "median" -> Aggregation.median
        "min" -> Aggregation.min
        "max" -> Aggregation.max
        "count" -> Aggregation.count
        "distinct", "nunique", "unique" -> Aggregation.distinct
        else -> Aggregation.none
    }

private fun scaleTypeOf(types: List<VegaLiteType>): ChartScaleType {
    fun any(vararg ts: VegaLiteType): Boolean = types.any { it in ts }
    return when {
        any(VegaLiteType.QUANTITATIVE, VegaLiteType.TEMPORAL) -> ChartScaleType.Continuous
        any(VegaLiteType.NOMINAL, VegaLiteType.ORDINAL) -> ChartScaleType.Discrete
        else -> ChartScaleType.Default
    }
}

fun vegaLiteToEntity(vegaSpec: Map<String, Any?>, header: List<String>): DSChartEntity {
    val enc = vegaSpec["encoding"].asMap()
    val markObj = vegaSpec["mark"]
    val markType = when (markObj) {
        is String -> markObj.lowercase()
        is Map<*, *> -> (markObj["type"] as? String)?.lowercase()
        else -> null
    }

    val initialChartType = when (markType) {
        "bar" -> ChartType.BAR
        "area" -> ChartType.AREA
        "line" -> ChartType.LINE
        "circle", "square", "tick", "point" -> ChartType.SCATTER
        "arc", "pie" -> ChartType.PIE
        "rect" -> ChartType.HEATMAP
        else -> ChartType.SCATTER
    }

    // Histogram: x is binned quantitative AND y carries an aggregate (canonically `count`). A pure binned axis
    // (no aggregate) with a nominal/temporal y is a categorical bar-on-binned-axis spec, not a histogram.
    val xEnc = enc["x"].asMap()
    val xTypeRaw = xEnc["type"].asString()?.trim()?.lowercase()
    val xBinRaw = xEnc["bin"]
    // `bin: true` or `bin: {…}` counts as binning. `bin: false`, a missing key, or any other value
    // does not.
    val xHasBinning = if (xBinRaw is Boolean) xBinRaw else xBinRaw is Map<*, *>
    val yAggRaw = enc["y"].asMap()["aggregate"].asString()?.trim()
    val yHasAggregate = !yAggRaw.isNullOrEmpty()
    val yTypeRaw = enc["y"].asMap()["type"].asString()?.trim()?.lowercase()
    // All five conditions must hold for HISTOGRAM. For example, a binned quantitative x with a
    // nominal y stays BAR.
    val chartType = if (
        markType == "bar" &&
        xTypeRaw == "quantitative" &&
        xHasBinning &&
        yHasAggregate &&
        (yTypeRaw == null || yTypeRaw == "quantitative")
    ) ChartType.HISTOGRAM else initialChartType

    val xIdx = fieldIndexFromChannel(header, enc["x"])?.let { listOf(it) } ?: emptyList()
    val yIdx = fieldIndexFromChannel(header, enc["y"])?.let { listOf(it) } ?: emptyList()

    val xTitle = encTitle(enc, "x")
    val yTitle = encTitle(enc, "y")
    val colorTitle = encTitle(enc, "color")
    val thetaTitle = encTitle(enc, "theta")

    val facetX = fieldIndexFromChannel(header, enc["column"])?.let { listOf(it) } ?: emptyList()
    val facetY = fieldIndexFromChannel(header, enc["row"])?.let { listOf(it) } ?: emptyList()

    val yAgg = aggregationFromChannel(enc["y"])

    val stack = parseStack(enc, chartType)
    val hasExplicitOffset = enc["xOffset"] != null || enc["yOffset"] != null
    // Grouped (dodged) bars are recognised only for BAR with no stacking and an xOffset/yOffset
    // channel present.
    val groupBySeriesOffset = chartType == ChartType.BAR && stack == Stack.none && hasExplicitOffset

    // The legend is hidden if any legend-bearing channel disables it, not only color.
    val showLegend = !(legendDisabledForChannel(enc["color"]) ||
                       legendDisabledForChannel(enc["size"]) ||
                       legendDisabledForChannel(enc["shape"]) ||
                       legendDisabledForChannel(enc["opacity"]))

    val colorField = fieldIndexFromChannel(header, enc["color"])
    val sizeField = fieldIndexFromChannel(header, enc["size"])
    val shapeField = fieldIndexFromChannel(header, enc["shape"])

    // Opacity can come as a data-driven channel or a constant (exposed as DSChartEntity.markOpacity).
    // If both are present the field wins.
    val opacityFieldIdx = fieldIndexFromChannel(header, enc["opacity"])
    // The encoding's constant value takes priority over mark.opacity. Numeric strings such as
    // "0.5" are accepted.
    val encOpacityValue = enc["opacity"].asMap()["value"].asDouble()
    val markOpacityFromMark = markObj.asMap()["opacity"].asDouble()

    val thetaField = fieldIndexFromChannel(header, enc["theta"])
    val thetaAgg = aggregationFromChannel(enc["theta"])
    val (orderField, orderDesc) = parseOrder(header, enc)
    val textField = fieldIndexFromChannel(header, enc["text"])

    // `order` may be a list (only its first element is read) or a single object.
    val orderTitle = (enc["order"] as? List<*>)?.firstOrNull().asMap()["title"].asString()
        ?: enc["order"].asMap()["title"].asString()
    val xType = encType(enc, "x")
    val yType = encType(enc, "y")
    val colorType = encType(enc, "color")
    val scaleType = scaleTypeOf(listOfNotNull(xType, yType))

    val xDisc = xType == VegaLiteType.NOMINAL || xType == VegaLiteType.ORDINAL
    val yDisc = yType == VegaLiteType.NOMINAL || yType == VegaLiteType.ORDINAL
    // A rect mark becomes HEATMAP here only when both x and y are nominal/ordinal. Otherwise the
    // earlier choice stands, which for "rect" is already HEATMAP.
    val chartTypeFinal = if (markType == "rect" && xDisc && yDisc) ChartType.HEATMAP else chartType

    val innerRadiusPx = markObj.asMap()["innerRadius"].asDouble()
    val outerRadiusPx = markObj.asMap()["outerRadius"].asDouble()
    val pieHole = if (chartTypeFinal == ChartType.PIE) {
        when {
            // The ratio of inner to outer radius gives the hole fraction. For example, innerRadius
            // 50 with outerRadius 100 gives 0.5, clamped to at most 0.9.
            innerRadiusPx != null && outerRadiusPx != null && outerRadiusPx > 0.0 ->
                (innerRadiusPx / outerRadiusPx).coerceIn(0.0, 0.9)
            // Without a positive outerRadius, the inner radius is read against a 100px reference.
            // For example, innerRadius 40 gives 0.4, and 120 clamps to 0.9.
            innerRadiusPx != null -> (innerRadiusPx / 100.0).coerceIn(0.0, 0.9)
            else -> null
        }
    } else null

    // Theta is a ChannelDef on the entity; only materialise it when the encoding has a theta channel and at
    // least one of field/aggregate/title is present (a missing field is stored as fieldIndex=-1).
    val thetaChannel = if (!enc.containsKey("theta")) null else {
        val agg = thetaAgg.takeIf { it != Aggregation.none }
        val hasAny = thetaField != null || agg != null || thetaTitle != null
        // A theta with only an aggregate or title is stored with fieldIndex -1, which the emitter
        // reads as "no field".
        if (hasAny) ChannelDef(fieldIndex = thetaField ?: -1, aggregate = agg, title = thetaTitle) else null
    }

    // Opacity channel preference: data-driven field → ChannelDef; otherwise constant → markOpacity.
    val opacityChannel = opacityFieldIdx?.let { ChannelDef(fieldIndex = it) }
    // The constant is dropped whenever a data-driven opacity field exists, so both never get
    // emitted together.
    val markOpacityConst = if (opacityChannel != null) null else (encOpacityValue ?: markOpacityFromMark)

    return DSChartEntity(
        chartType = chartTypeFinal,
        xAxisFields = xIdx,
        yAxisFields = yIdx,
        facetingXFields = facetX,
        facetingYFields = facetY,
        scaleType = scaleType,
        xTitle = xTitle,
        yTitle = yTitle,
        colorTitle = colorTitle,
        xType = xType,
        yType = yType,
        colorType = colorType,
        yAggregation = yAgg,
        stack = stack,
        groupBySeriesOffset = groupBySeriesOffset,
        showLegend = showLegend,
        colorField = colorField,
        sizeField = sizeField,
        shapeField = shapeField,
        opacity = opacityChannel,
        markOpacity = markOpacityConst,
        theta = thetaChannel,
        pieHole = pieHole,
        order = orderField?.let { ChannelDef(fieldIndex = it, title = orderTitle) },
        orderDescending = orderDesc,
        textField = textField,
    )
}

/**
 * Pure function of (entity, columns, vegaSpec) → Vega-Lite JsonObject (no `data` block).
 *
 * Titles are reconciled against the source spec: a title is kept unless it is still the source's original
 * title while the field or aggregate has changed (see [titleToEmitFor]).
 */
fun entityToVegaLite(
    entity: DSChartEntity,
    columns: List<VegaLiteColumn>,
    vegaSpec: Map<String, Any?>,
): JsonObject {
    val originalEncSpec = vegaSpec["encoding"].asMap()
    // The original (pre-edit) x/y channels decide where `stack` is emitted and feed the title/type comparisons.
    val origYMap = originalEncSpec["y"].asMap()
    val origXMap = originalEncSpec["x"].asMap()
    // containsKey is used so that a source `"stack": null` still counts as having a stack channel.
    val origYHasStack = origYMap.containsKey("stack")
    val origXHasStack = origXMap.containsKey("stack")
    // Stack-channel decision:
    //   - If the source carried `stack` on a channel (even `"stack": null`), emit it again on that channel.
    //   - Otherwise emit `stack` only for BAR/AREA when the entity's stack differs from the chart default
    //     (`zero`); other chart types never get a `stack` key the source didn't have.
    //   - When emitting without a source channel, target y for quantitative y, else x for quantitative x,
    //     else whichever axis has a field (y first).
    val originalStackChannel = when {
        origYHasStack -> "y"
        origXHasStack -> "x"
        else -> null
    }
    val defaultStack = defaultStackForChart(entity.chartType)
    val canStack = entity.chartType == ChartType.BAR || entity.chartType == ChartType.AREA
    // Only BAR and AREA may get `stack`. It is emitted when the source had it, or when the entity
    // differs from the default `zero`.
    val shouldEmitStack = canStack && (originalStackChannel != null || entity.stack != defaultStack)
    // Picks the axis for a new stack key: quantitative y, then quantitative x, then whichever axis
    // has a field (y first).
    val tgtStackCh = originalStackChannel ?: when {
        entity.yType == VegaLiteType.QUANTITATIVE -> "y"
        entity.xType == VegaLiteType.QUANTITATIVE -> "x"
        entity.yAxisFields.isNotEmpty() -> "y"
        entity.xAxisFields.isNotEmpty() -> "x"
        else -> null
    }
    val theta = entity.theta

    val encodingObj = buildJsonObject {
        fun putOrder(o: ChannelDef) {
            put("order", buildJsonObject {
                // o.fieldIndex is used directly as an index, so an order ChannelDef is expected to
                // hold a valid column index.
                put("field", JsonPrimitive(vegaFieldRef(columns[o.fieldIndex].name)))
                if (entity.orderDescending) put("sort", JsonPrimitive("descending"))
                o.title?.let { put("title", JsonPrimitive(it)) }
            })
        }
        if (entity.chartType == ChartType.PIE) {
            // theta: field + type + preserved aggregate. Aggregate is preserved verbatim — never inferred.
            // Title is gated via titleToEmitFor.
            if (theta != null) {
                put("theta", buildJsonObject {
                // A negative fieldIndex means count-style theta. Only the type is written, with no
                // field.
                if (theta.fieldIndex >= 0) {
                    put("field", JsonPrimitive(vegaFieldRef(columns[theta.fieldIndex].name)))
                    put("type", JsonPrimitive(columns[theta.fieldIndex].type.name.lowercase()))
                } else {
                    put("type", JsonPrimitive("quantitative"))
                }
                // The aggregate is written only when the entity carries one, so nothing is
                // inferred.
                theta.aggregate?.let { agg -> aggToVega(agg)?.let { put("aggregate", JsonPrimitive(it)) } }
                val currThetaField = if (theta.fieldIndex >= 0) columns[theta.fieldIndex].name else null
                val thetaTitle = titleToEmitFor(originalEncSpec, "theta", currThetaField, theta.aggregate, theta.title)
                if (thetaTitle != null) put("title", JsonPrimitive(thetaTitle))
            })
            } else if (entity.colorField != null) {
                // No theta field, but the pie has a colour field — emit the canonical aggregate=count theta
                // so downstream consumers see a valid arc/pie spec instead of a malformed one.
                put("theta", buildJsonObject {
                    // With no theta but a color field, each slice is sized by row count.
                    put("aggregate", JsonPrimitive("count"))
                    put("type", JsonPrimitive("quantitative"))
                })
            }
            entity.colorField?.let { idx ->
                put("color", buildJsonObject {
                    put("field", JsonPrimitive(vegaFieldRef(columns[idx].name)))
                    // Type channel: emit the entity's resolved type if the user set one, otherwise infer
                    // from the column. Title/legend come from the entity.
                    val typeToWrite = entity.colorType?.name?.lowercase()
                        ?: columns[idx].type.name.lowercase()
                    put("type", JsonPrimitive(typeToWrite))
                    entity.colorTitle?.let { put("title", JsonPrimitive(it)) }
                    if (!entity.showLegend) put("legend", JsonNull)
                })
            }
            // order: optional declared order channel.
            entity.order?.let { putOrder(it) }
            entity.textField?.let { idx ->
                put("text", buildJsonObject {
                    put("field", JsonPrimitive(vegaFieldRef(columns[idx].name)))
                })
            }
        } else if (entity.chartType == ChartType.HISTOGRAM) {
            // Histogram: x = bin-ed field, y = count aggregate. Titles are gated via titleToEmitFor.
            if (entity.xAxisFields.isNotEmpty()) {
                val idx = entity.xAxisFields.first()
                put("x", buildJsonObject {
                    put("field", JsonPrimitive(vegaFieldRef(columns[idx].name)))
                    put("type", JsonPrimitive("quantitative"))
                    // Histogram x is always emitted as binned quantitative, whatever the source
                    // type was.
                    put("bin", JsonPrimitive(true))
                    val xT = titleToEmitFor(originalEncSpec, "x", columns[idx].name, null, entity.xTitle)
                    if (xT != null) put("title", JsonPrimitive(xT))
                })
            }
            put("y", buildJsonObject {
                put("aggregate", JsonPrimitive("count"))
                put("type", JsonPrimitive("quantitative"))
                // The y field is null here, so only the aggregate comparison can drop the title.
                val yT = titleToEmitFor(originalEncSpec, "y", null, Aggregation.count, entity.yTitle)
                if (yT != null) put("title", JsonPrimitive(yT))
            })
            entity.colorField?.let { idx ->
                put("color", buildJsonObject {
                    put("field", JsonPrimitive(vegaFieldRef(columns[idx].name)))
                    entity.colorType?.let { put("type", JsonPrimitive(it.name.lowercase())) }
                    entity.colorTitle?.let { put("title", JsonPrimitive(it)) }
                })
            }
            entity.sizeField?.let { idx ->
                put("size", buildJsonObject { put("field", JsonPrimitive(vegaFieldRef(columns[idx].name))) })
            }
            entity.shapeField?.let { idx ->
                put("shape", buildJsonObject { put("field", JsonPrimitive(vegaFieldRef(columns[idx].name))) })
            }
        } else {
            // Standard cartesian path. Titles are gated per-axis via titleToEmitFor.
            if (entity.xAxisFields.isNotEmpty()) {
                val idx = entity.xAxisFields.first()
                put("x", buildJsonObject {
                    put("field", JsonPrimitive(vegaFieldRef(columns[idx].name)))
                    // An explicit x type is used when present. For BAR with no typed source axes,
                    // the type is synthesized from scaleType.
                    computeXTypeToEmit(entity, origXMap, origYMap)?.let { put("type", JsonPrimitive(it)) }
                    val xT = titleToEmitFor(originalEncSpec, "x", columns[idx].name, null, entity.xTitle)
                    if (xT != null) put("title", JsonPrimitive(xT))
                    val emitStackOnX = shouldEmitStack && (originalStackChannel == "x" ||
                        (originalStackChannel == null && tgtStackCh == "x"))
                    if (emitStackOnX) put("stack", stackElement(entity))
                })
            } else {
                // No x field on the entity: still emit an x channel when the source had a field there or the
                // entity carries type/title/stack/scale information for it.
                val orig = originalFieldOf(originalEncSpec, "x")
                if (orig != null || entity.xType != null || entity.xTitle != null ||
                    (shouldEmitStack && originalStackChannel == "x") ||
                    (entity.chartType == ChartType.BAR && xTypeFromScale(entity) != null)) {
                    put("x", buildJsonObject {
                        orig?.let { put("field", JsonPrimitive(it)) }
                        computeXTypeToEmit(entity, origXMap, origYMap)?.let { put("type", JsonPrimitive(it)) }
                        val xT = titleToEmitFor(originalEncSpec, "x", orig, null, entity.xTitle)
                        if (xT != null) put("title", JsonPrimitive(xT))
                        val emitStackOnX = shouldEmitStack && (originalStackChannel == "x" ||
                            (originalStackChannel == null && tgtStackCh == "x"))
                        if (emitStackOnX) put("stack", stackElement(entity))
                    })
                }
            }
            if (entity.yAxisFields.isNotEmpty()) {
                // Vega-Lite's spec format references the column name directly in the `field` string (no
                // `datum.` prefix — that's vega expression syntax). The y type is emitted only when the
                // entity carries one.
                val idx = entity.yAxisFields.first()
                put("y", buildJsonObject {
                    put("field", JsonPrimitive(vegaFieldRef(columns[idx].name)))
                    entity.yType?.let { put("type", JsonPrimitive(it.name.lowercase())) }
                    val yT = titleToEmitFor(originalEncSpec, "y", columns[idx].name, entity.yAggregation, entity.yTitle)
                    if (yT != null) put("title", JsonPrimitive(yT))
                    // A none aggregation emits no `aggregate` key.
                    aggToVega(entity.yAggregation)?.let { put("aggregate", JsonPrimitive(it)) }
                    val emitStackOnY = shouldEmitStack && (originalStackChannel == "y" ||
                        (originalStackChannel == null && tgtStackCh == "y"))
                    if (emitStackOnY) put("stack", stackElement(entity))
                })
            } else {
                val orig = originalFieldOf(originalEncSpec, "y")
                if (orig != null || entity.yType != null || entity.yTitle != null ||
                    (shouldEmitStack && originalStackChannel == "y")) {
                    put("y", buildJsonObject {
                        orig?.let { put("field", JsonPrimitive(it)) }
                        entity.yType?.let { put("type", JsonPrimitive(it.name.lowercase())) }
                        val yT = titleToEmitFor(originalEncSpec, "y", orig, entity.yAggregation, entity.yTitle)
                        if (yT != null) put("title", JsonPrimitive(yT))
                        aggToVega(entity.yAggregation)?.let { put("aggregate", JsonPrimitive(it)) }
                        val emitStackOnY = shouldEmitStack && (originalStackChannel == "y" ||
                            (originalStackChannel == null && tgtStackCh == "y"))
                        if (emitStackOnY) put("stack", stackElement(entity))
                    })
                }
            }
            entity.colorField?.let { idx ->
                put("color", buildJsonObject {
                    put("field", JsonPrimitive(vegaFieldRef(columns[idx].name)))
                    entity.colorType?.let { put("type", JsonPrimitive(it.name.lowercase())) }
                    entity.colorTitle?.let { put("title", JsonPrimitive(it)) }
                    if (!entity.showLegend) put("legend", JsonNull)
                })
            }
            entity.sizeField?.let { idx ->
                put("size", buildJsonObject { put("field", JsonPrimitive(vegaFieldRef(columns[idx].name))) })
            }
            entity.shapeField?.let { idx ->
                put("shape", buildJsonObject { put("field", JsonPrimitive(vegaFieldRef(columns[idx].name))) })
            }
            // groupBySeriesOffset: BAR + stack none + offset present. The offset channel is keyed on the color
            // field when one is set; otherwise the offset channel the source had is preserved as-is.
            if (entity.chartType == ChartType.BAR &&
                entity.stack == Stack.none &&
                entity.groupBySeriesOffset) {
                // The offset runs along the categorical axis. With quantitative y it is xOffset,
                // with quantitative x it is yOffset, and otherwise it defaults to xOffset.
                val offsetChannel = if (entity.yType == VegaLiteType.QUANTITATIVE) "xOffset"
                                    else if (entity.xType == VegaLiteType.QUANTITATIVE) "yOffset"
                                    else "xOffset"
                val origXOffsetDef = originalEncSpec["xOffset"]
                val origYOffsetDef = originalEncSpec["yOffset"]
                val colorIdx = entity.colorField
                if (colorIdx != null) {
                    put(offsetChannel, buildJsonObject {
                        put("field", JsonPrimitive(vegaFieldRef(columns[colorIdx].name)))
                    })
                } else {
                    // No color binding — preserve whichever offset channel the source had.
                    val preservedKey = when {
                        origXOffsetDef != null -> "xOffset"
                        origYOffsetDef != null -> "yOffset"
                        else -> null
                    }
                    if (preservedKey != null) {
                        // The source offset definition is copied verbatim through
                        // anyToJsonElement.
                        put(preservedKey, anyToJsonElement(if (preservedKey == "xOffset") origXOffsetDef else origYOffsetDef))
                    }
                }
            }
        }
        // Declared order channel for non-pie charts (pie emits it above).
        if (entity.chartType != ChartType.PIE) {
            // Pie already wrote `order` inside its branch, so this guard prevents a second write.
            entity.order?.let { putOrder(it) }
        }
        // column/row faceting: the parser keeps them on the facetingX/Y fields so they round-trip instead of
        // being silently dropped.
        entity.facetingXFields.firstOrNull()?.let { idx ->
            put("column", buildJsonObject { put("field", JsonPrimitive(vegaFieldRef(columns[idx].name))) })
        }
        entity.facetingYFields.firstOrNull()?.let { idx ->
            put("row", buildJsonObject { put("field", JsonPrimitive(vegaFieldRef(columns[idx].name))) })
        }
        // Pie only re-emits opacity when the source had one (in the encoding or on the mark).
        val originalMark = vegaSpec["mark"].asMap()
        val originalOpacityPresent = originalEncSpec.containsKey("opacity") || originalMark.containsKey("opacity")
        // Non-pie charts always may emit opacity. A pie may only if the source had opacity in the
        // encoding or on the mark.
        val allowOpacity = entity.chartType != ChartType.PIE || originalOpacityPresent
        if (allowOpacity) {
            val opacity = entity.opacity
            if (opacity != null) {
                // Data-driven opacity channel. Round-trip emits `opacity: { field: <name> }`.
                val idx = opacity.fieldIndex
                // The bounds check also skips the -1 "no field" index.
                if (idx >= 0 && idx < columns.size) {
                    put("opacity", buildJsonObject { put("field", JsonPrimitive(vegaFieldRef(columns[idx].name))) })
                }
            } else {
                // Constant opacity (from mark.opacity or encoding.opacity.value) is emitted as
                // encoding.opacity.value.
                entity.markOpacity?.let { alpha ->
                    put("opacity", buildJsonObject { put("value", JsonPrimitive(alpha)) })
                }
            }
        }
    }

    // The source `$schema` is kept, and the fixed v6 schema is used only when the source had none.
    val originalSchema = vegaSpec["\$schema"].asString() ?: "https://vega.github.io/schema/vega-lite/v6.json"
    val pieHole = entity.pieHole
    return buildJsonObject {
        put("\$schema", JsonPrimitive(originalSchema))
        vegaSpec["description"].asString()?.let { put("description", JsonPrimitive(it)) }
        // Only string titles are carried over. An object-form title is not emitted.
        vegaSpec["title"].asString()?.let { put("title", JsonPrimitive(it)) }
        if (entity.chartType == ChartType.PIE && pieHole != null) {
            // This is the inverse of the 100px reference used on parse. For example, pieHole 0.5
            // gives innerRadius 50, and the result stays within 0..90.
            val innerPx = (pieHole * 100.0).coerceIn(0.0, 90.0)
            put("mark", buildJsonObject {
                put("type", JsonPrimitive(chartTypeToMark(entity.chartType)))
                put("innerRadius", JsonPrimitive(innerPx))
            })
        } else {
            put("mark", JsonPrimitive(chartTypeToMark(entity.chartType)))
        }
        // An empty encoding is omitted entirely instead of emitted as `{}`.
        if (encodingObj.isNotEmpty()) put("encoding", encodingObj)
    }
}

/**
 * Inlines the row-array into `data.values`. Values are emitted as JSON primitives (numbers, strings, booleans,
 * null) — the inverse of [convertJsonObject]. Non-finite doubles become null. An empty row list leaves the
 * object unchanged.
 */
fun JsonObject.withVegaData(values: List<Map<String, Any?>>): JsonObject {
    val valuesJson = buildJsonArray {
        for (row in values) {
            add(buildJsonObject {
                for ((k, v) in row) put(k, anyToJsonElement(v))
            })
        }
    }
    // No rows means the receiver is returned as is, including any `data` it already had.
    if (valuesJson.isEmpty()) return this
    return buildJsonObject {
        for ((k, v) in this@withVegaData) put(k, v)
        // `data` is replaced, or appended after the other keys, with inline values.
        put("data", buildJsonObject { put("values", valuesJson) })
    }
}

/**
 * Pure-Kotlin canonical form of a JSON document: sorted object keys, recursive normalization, no whitespace.
 * Use in round-trip tests to assert `parse(emit(parse(spec))) == parse(spec)` as a compact string comparison
 * that fails loudly on drift.
 */
@TestOnly
fun vegaLiteCanonical(json: String): String {
    val root = Json.parseToJsonElement(json)
    fun canon(el: JsonElement, depth: Int): JsonElement = when (el) {
        is JsonObject -> buildJsonObject {
            // Sorting keys makes the string independent of key order, so two specs that differ
            // only in order compare equal.
            for ((k, v) in el.entries.sortedBy { it.key }) put(k, canon(v, depth + 1))
        }
        is JsonArray -> buildJsonArray { for (item in el) add(canon(item, depth + 1)) }
        else -> el
    }
    return canon(root, 0).toString()
}

@TestOnly
fun vegaLiteRoundTripCanonical(json: String): String {
    val parsed = vegaLiteToChartData(json)
    val emitted = entityToVegaLite(parsed.entity, parsed.columns, parsed.vegaSpec).withVegaData(parsed.data).toString()
    return vegaLiteCanonical(emitted)
}

@TestOnly
fun entityToVegaLiteStringForTest(chartData: DSChartData): String =
    entityToVegaLite(chartData.entity, chartData.columns, chartData.vegaSpec).withVegaData(chartData.data).toString()

/**
 * Converts a kotlinx.serialization [JsonObject] into `Map<String, Any?>`. Integral JSON numbers parse to `Int`
 * when they fit in 32 bits (otherwise `Long`), so downstream `toInt()` field-index lookups work directly.
 */
fun convertJsonObject(json: JsonObject): Map<String, Any?> = buildMap(json.size) {
    for ((k, v) in json) put(k, convertJsonValue(v))
}

@TestOnly
fun toLetsPlotSpecForTest(spec: Map<String, Any?>): MutableMap<String, Any?> = VegaLiteConverter.toLetsPlotSpec(spec)

private fun convertJsonValue(el: JsonElement): Any? = when (el) {
    is JsonNull -> null
    is JsonPrimitive -> when {
        // content for JsonNull is "null"; we already short-circuit that above via `is JsonNull`.
        el.isString -> el.content
        el.booleanOrNull != null -> el.boolean
        else -> {
            // A numeric token with no decimal point or exponent decodes to Int when the value fits in 32 bits,
            // falling back to Long. Anything with `.` / `e` / `E` decodes to Double.
            val raw = el.content
            // A token counts as integral only if it has no '.', 'e' or 'E'. So "1e3" decodes to
            // Double 1000.0 and "5.0" to Double 5.0, never to an Int.
            val isIntegral = raw.none { it == '.' || it == 'e' || it == 'E' }
            if (isIntegral) {
                val asLong = el.longOrNull
                if (asLong != null) {
                    val asInt = asLong.toInt()
                    // Narrows to Int only when the Long survives the round trip. For example, 42
                    // becomes Int 42, while 3000000000 stays a Long because toInt() wraps it to a
                    // different value.
                    if (asInt.toLong() == asLong) asInt else asLong
                } else el.doubleOrNull
            } else el.doubleOrNull
        }
    }
    is JsonArray -> el.map { convertJsonValue(it) }
    is JsonObject -> el.entries.associate { it.key to convertJsonValue(it.value) }
}

/**
 * Re-emits a value read from the Vega-Lite spec back into JSON: nested maps become objects, iterables/arrays
 * become arrays, booleans, numbers and strings pass through as primitives, other char sequences are
 * stringified and JSON elements are kept as-is. Any other type is rejected.
 */
private fun anyToJsonElement(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    // JSON has no representation for NaN/Infinity, so such doubles/floats become null.
    is Double -> if (abs(v) <= Double.MAX_VALUE) JsonPrimitive(v) else JsonNull
    is Float -> if (abs(v) <= Float.MAX_VALUE) JsonPrimitive(v) else JsonNull
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is String -> JsonPrimitive(v)
    is CharSequence -> JsonPrimitive(v.toString())
    is JsonElement -> v
    is Map<*, *> -> buildJsonObject {
        for ((k, value) in v) {
            if (k != null) put(k.toString(), anyToJsonElement(value))
        }
    }
    is Iterable<*> -> buildJsonArray { for (item in v) add(anyToJsonElement(item)) }
    is Array<*> -> buildJsonArray { for (item in v) add(anyToJsonElement(item)) }
    else -> error("Unsupported value type in Vega-Lite spec: ${v::class.java.name}")
}

/**
 * Non-map input gives an empty map, and entries whose key is not a String are dropped. This lets
 * channel lookups chain without null checks.
 */
private fun Any?.asMap(): Map<String, Any?> = (this as? Map<*, *>)?.mapNotNull { (k, v) -> (k as? String)?.let { it to v } }?.toMap() ?: emptyMap()
private fun Any?.asString(): String? = this as? String
/**
 * Lenient numeric reader: accepts numbers as well as numeric strings (e.g. `"30"`).
 */
private fun Any?.asDouble(): Double? = when (this) {
    is Number -> this.toDouble()
    is String -> this.toDoubleOrNull()
    else -> null
}

/**
 * Resolves a channel's `field` (or `shorthand`) to an index in [header]. A bracket-quoted reference
 * (`['name']`) is unwrapped first; if that isn't found, the raw string is looked up as-is.
 */
private fun fieldIndexFromChannel(header: List<String>, ch: Any?): Int? {
    // `field` wins over `shorthand`. The shorthand string is looked up whole, with no parsing of
    // aggregate or type.
    val o = ch.asMap()["field"] ?: ch.asMap()["shorthand"]
    val raw = o.asString() ?: return null
    // Unwraps `['name']` and unescapes `\'`. For example, `['it\'s']` resolves to `it's`. A string
    // not in bracket form is used unchanged.
    val unescaped = Regex("^\\['((?:\\\\'|[^'])*)']$").matchEntire(raw)?.groupValues?.get(1)?.replace("\\'", "'")
        ?: raw
    // The unwrapped name is tried first, and the raw string second. The result is null when
    // neither is a header column.
    return header.indexOf(unescaped).takeIf { it >= 0 }
        ?: header.indexOf(raw).takeIf { it >= 0 }
}

private fun aggregationFromChannel(ch: Any?): Aggregation =
    parseAggregationToken(ch.asMap()["aggregate"])

private fun parseStack(enc: Map<String, Any?>, chartType: ChartType): Stack {
    val xMap = enc["x"].asMap()
    val yMap = enc["y"].asMap()
    val xHas = xMap.containsKey("stack")
    val yHas = yMap.containsKey("stack")
    val xRaw = xMap["stack"]
    val yRaw = yMap["stack"]
    // Explicit "no stacking" signal — `stack: null` on y or x. Honor it and don't fall through to a default,
    // otherwise a spec emitted by entityToVegaLite with stack: none would round-trip as zero (the BAR default).
    if ((yHas && yRaw == null) || (xHas && xRaw == null)) return Stack.none
    // When both axes carry a stack value, y takes precedence over x.
    val raw = yRaw ?: xRaw
    if (raw is Boolean) {
        return if (raw) Stack.zero else Stack.none
    }
    val s = (raw as? String)?.trim()?.lowercase()
    val parsed = when (s) {
        "" -> null
        "null" -> Stack.none
        "none" -> Stack.none
        "zero" -> Stack.zero
        "normalize" -> Stack.normalize
        "center" -> Stack.center
        else -> null
    }
    if (parsed != null) return parsed
    // A missing or unrecognised stack token falls back to the per-chart default, which matches
    // defaultStackForChart.
    return when (chartType) {
        ChartType.BAR, ChartType.AREA -> Stack.zero
        else -> Stack.none
    }
}

/**
 * Parses the `order` channel. In the JSON form `order` may be a single channel object or an array; only the
 * first entry is read. Its `sort` gives the direction: `"descending"`/`"desc"` (or `{order: ...}` with those
 * values) → true, anything else / missing → false.
 */
private fun parseOrder(header: List<String>, enc: Map<String, Any?>): Pair<Int?, Boolean> {
    val o = enc["order"] ?: return null to false
    // A list keeps only its first entry. A non-list value is used as the channel itself.
    val ch = (o as? List<*>)?.firstOrNull() ?: o
    val idx = fieldIndexFromChannel(header, ch.asMap())
    // A sort of "desc"/"descending", directly or as `{order: …}`, means descending. Any other
    // value means ascending.
    val sortDesc = when (val sort = ch.asMap()["sort"]) {
        is String -> sort.trim().lowercase().let { it == "descending" || it == "desc" }
        is Map<*, *> -> (sort["order"] as? String)?.trim()?.lowercase().let { it == "descending" || it == "desc" }
        else -> false
    }
    return idx to sortDesc
}

private fun encTitle(enc: Map<String, Any?>, chName: String): String? {
    val ch = enc[chName].asMap()
    // `title` on the channel wins over `axis.title`.
    return ch["title"].asString() ?: ch["axis"].asMap()["title"].asString()
}

private fun legendDisabledForChannel(ch: Any?): Boolean {
    val m = ch.asMap()
    // An explicit `legend: null` disables the legend. A missing legend key does not.
    if (m.containsKey("legend") && m["legend"] == null) return true
    return when (val leg = m["legend"]) {
        null -> false
        is Boolean -> !leg
        is Map<*, *> -> leg.asMap()["disable"] == true
        else -> false
    }
}

private fun encType(enc: Map<String, Any?>, chName: String): VegaLiteType? =
    toVegaLiteType(enc[chName].asMap()["type"].asString())

/**
 * Emits the `stack` value:
 *   - Stack.none → JSON null (explicit "no stacking").
 *   - else       → the canonical Vega-Lite string ("zero" / "normalize" / "center").
 *
 * The decision of whether/where to emit lives in [entityToVegaLite].
 */
private fun stackElement(entity: DSChartEntity): JsonElement =
    if (entity.stack == Stack.none) JsonNull else JsonPrimitive(stackToVega(entity.stack))

/** Reads the original `encoding[channel].field` (or `shorthand` minus its aggregate wrapper) from the source spec. */
private fun originalFieldOf(originalEncSpec: Map<String, Any?>, channel: String): String? {
    // Returns the source field name for a channel, or null when the channel is missing or not a
    // map.
    val ch = originalEncSpec[channel] as? Map<*, *> ?: return null
    (ch["field"] as? String)?.let { return it }

    val sh = ch["shorthand"] as? String ?: return null

    // Chop off ':type' modifier
    val noType = sh.substringBefore(":")

    // Avoid "count()" or "mean()"
    if (noType.endsWith("()"))
        // A bare aggregate such as "count()" has no field, so null is returned.
        return null

    // Extract field within ()
    val open = noType.indexOf('(')
    val close = noType.lastIndexOf(')')
    // Takes the text between the first '(' and the last ')'. For example,
    // "mean(price):quantitative" gives "price".
    val field = if (open >= 0 && close > open)
        noType.substring(open + 1, close)
    else
        noType

    // Blank results such as "()" parts reduce to null rather than "".
    return field.ifBlank { null }
}

private fun originalTitleOf(originalEncSpec: Map<String, Any?>, channel: String): String? {
    val ch = originalEncSpec[channel] as? Map<*, *> ?: return null
    return (ch["title"] as? String) ?: ((ch["axis"] as? Map<*, *>)?.get("title") as? String)
}

/**
 * Returns the original aggregation of a channel in the source spec (null for none) plus a flag that records
 * whether the source carried a non-empty, non-"none" `aggregate` value at all.
 */
private fun originalAggregateOf(originalEncSpec: Map<String, Any?>, channel: String): Pair<Aggregation?, Boolean> {
    val ch = originalEncSpec[channel] as? Map<*, *> ?: return null to false
    val raw = ch["aggregate"]
    // Any non-string aggregate value counts as present. An empty or "none" string does not.
    val hadAny = when (raw) {
        null -> false
        is String -> raw.trim().let { it.isNotEmpty() && !it.equals("none", ignoreCase = true) }
        else -> true
    }
    val parsed = parseAggregationToken(raw)
    return (parsed.takeIf { it != Aggregation.none }) to hadAny
}

/**
 * Normalizes a field reference for comparison: field names wrapped as `['col']` or `["col"]` compare equal to
 * the bare name, so `['sepal width (cm)']` === `sepal width (cm)`.
 */
private fun normalizeFieldForCompare(field: String?): String? {
    if (field == null) return null
    val s = field.trim()
    val startsBracket = s.startsWith("['") || s.startsWith("[\"")
    val endsBracket = s.endsWith("']") || s.endsWith("\"]")
    // Strips two characters from each end only when the string both starts and ends
    // bracket-quoted. For example, `['x']` becomes `x`, while `['x` is returned as is.
    val stripped = if (startsBracket && endsBracket && s.length >= 4) s.substring(2, s.length - 2) else s
    return stripped
}

/**
 * Decides whether the entity's axis/legend title is emitted. The title is dropped only when it is still the
 * source's original title while the field (or, for y/theta, the aggregate) has changed, so the renderer can
 * derive a fresh label; otherwise the entity's title is emitted.
 */
private fun titleToEmitFor(
    originalEncSpec: Map<String, Any?>,
    channel: String,
    currentFieldName: String?,
    currentAgg: Aggregation?,
    entityTitle: String?,
): String? {
    entityTitle ?: return null
    val origField = originalFieldOf(originalEncSpec, channel)
    val origTitle = originalTitleOf(originalEncSpec, channel)
    val (origAgg, origHadAgg) = originalAggregateOf(originalEncSpec, channel)

    // Bracket-quoted and bare names compare equal here, so `['a']` versus `a` does not count as a
    // field change.
    val fieldChanged = normalizeFieldForCompare(currentFieldName) != normalizeFieldForCompare(origField)
    // Normalize both sides: Aggregation.none counts as "no aggregate".
    val currAggEff = currentAgg?.takeIf { it != Aggregation.none }
    val origAggEff = origAgg?.takeIf { it != Aggregation.none }
    val aggChanged = when (channel) {
        "y", "theta" -> (origHadAgg && origAgg == null) || (currAggEff != origAggEff)
        else -> false  // Aggregates only matter on y/theta.
    }

    val stillOriginalTitle = origTitle != null && entityTitle == origTitle
    // The entity title is kept unless both hold: it still equals the source title, and the field
    // or aggregate changed. For example, source field "a" titled "A" and entity field "b" still
    // titled "A" gives null, so the renderer derives a new label.
    return if ((!fieldChanged && !aggChanged) || !stillOriginalTitle) entityTitle else null
}

/**
 * The string form of each Stack. Stack.none is never written with this, because stackElement emits
 * JSON null instead.
 */
private fun stackToVega(s: Stack): String = when (s) {
    Stack.zero -> "zero"
    Stack.normalize -> "normalize"
    Stack.center -> "center"
    Stack.none -> "none"
}

/** Emits a Vega-Lite `x.type` for charts whose entity scale type warrants an explicit type channel. */
private fun xTypeFromScale(entity: DSChartEntity): String? = when (entity.scaleType) {
    ChartScaleType.Discrete -> "nominal"
    ChartScaleType.Continuous -> "quantitative"
    ChartScaleType.Default -> null
}

/**
 * The scaleType implied by the source spec's x/y types. [computeXTypeToEmit] uses it to decide whether a
 * Bar chart's `x.type` should be synthesized from the entity's scale type.
 */
private fun originalScaleType(origXMap: Map<String, Any?>, origYMap: Map<String, Any?>): ChartScaleType =
    scaleTypeOf(listOfNotNull(toVegaLiteType(origXMap["type"] as? String), toVegaLiteType(origYMap["type"] as? String)))

/**
 * Decides what value (if any) to emit for `encoding.x.type` on the standard cartesian path.
 *
 * - Explicit `entity.xType` always wins.
 * - When `entity.xType` is null:
 *     * BAR + original scale type Default → synthesize from `entity.scaleType`.
 *     * Everything else → null (no `type` key is emitted), which keeps the key set stable when the source
 *       omitted `encoding.x.type`.
 */
private fun computeXTypeToEmit(entity: DSChartEntity, origXMap: Map<String, Any?>, origYMap: Map<String, Any?>): String? =
    entity.xType?.name?.lowercase()
        ?: if (entity.chartType == ChartType.BAR && originalScaleType(origXMap, origYMap) == ChartScaleType.Default)
            /**
             * Only BAR whose source x/y types imply the Default scale gets a synthesized type, so
             * sources that typed their axes keep their own key set.
             */
            xTypeFromScale(entity)
        else
            null

/** Per-chart default for the `stack` channel when the source omitted it. Charts in this list participate in
 * stacking semantics by convention; everything else simply has no stacking and must never bleed `stack` in. */
private fun defaultStackForChart(t: ChartType): Stack = when (t) {
    // Must stay in step with the fallback in parseStack, otherwise `stack` would be emitted or
    // dropped on every round trip.
    ChartType.BAR, ChartType.AREA -> Stack.zero
    else -> Stack.none
}

/**
 * Maps an aggregation to the Vega-Lite `aggregate` string (the enum name); [Aggregation.none] maps to null.
 * Parsing lives in [parseAggregationToken].
 */
private fun aggToVega(a: Aggregation): String? = if (a == Aggregation.none) null else a.name

private fun chartTypeToMark(t: ChartType): String = when (t) {
    ChartType.BAR -> "bar"
    ChartType.AREA -> "area"
    // PIE becomes "arc", and HISTOGRAM becomes "bar", which parses back as HISTOGRAM only through
    // the binned-x and aggregate-y check.
    ChartType.PIE -> "arc"
    ChartType.LINE -> "line"
    ChartType.SCATTER -> "point"
    ChartType.HISTOGRAM -> "bar"
    ChartType.HEATMAP -> "rect"
}

/**
 * The field string is written unchanged. Bracket-quoted names are not re-wrapped.
 */
private fun vegaFieldRef(raw: String): String = raw
