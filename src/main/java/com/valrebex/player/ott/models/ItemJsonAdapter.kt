package com.valrebex.player.ott.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video

/**
 * Reads and writes items of mixed lists: each item's "entity_type" names its class
 * (video, collection, live_event, live_event_video, product, extra), or else the path of its
 * HAL self link does (/videos/1, /collections/2...); a product with "purchase_info" is a
 * purchased product.
 */
class ItemJsonAdapter : JsonSerializer<Item>, JsonDeserializer<Item> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Item? {
        if (!json.isJsonObject) return null
        val obj = json.asJsonObject
        val type = obj.get(ENTITY_TYPE)?.takeIf { it.isJsonPrimitive }?.asString ?: typeOfSelfLink(obj)
        val cls = when (type) {
            "product" -> if (obj.has("purchase_info")) PurchasedProduct::class.java else OTTProduct::class.java
            else -> TYPES[type] ?: return null
        }
        return context.deserialize(obj, cls)
    }

    override fun serialize(src: Item?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        if (src == null) return JsonNull.INSTANCE
        val json = context.serialize(src, src.javaClass)
        val type = if (src is OTTProduct) "product" else TYPES.entries.find { it.value == src.javaClass }?.key
        if (type != null && json.isJsonObject) json.asJsonObject.addProperty(ENTITY_TYPE, type)
        return json
    }

    private fun typeOfSelfLink(obj: JsonObject): String? {
        val href = obj.getAsJsonObject("_links")?.getAsJsonObject("self")?.get("href")?.asString ?: return null
        val segments = href.substringBefore('?').trimEnd('/').split('/')
        return PATHS[segments.getOrNull(segments.size - 2)]
    }

    private companion object {
        val PATHS = mapOf("videos" to "video", "collections" to "collection", "live_events" to "live_event",
            "products" to "product", "extras" to "extra")
        const val ENTITY_TYPE = "entity_type"
        val TYPES: Map<String, Class<out Item>> = mapOf(
            "video" to Video::class.java,
            "collection" to Collection::class.java,
            "live_event" to LiveEvent::class.java,
            "live_event_video" to LiveEventVideo::class.java,
            "extra" to ExtraFile::class.java
        )
    }
}
