/*
 * Defines the main Room database and what it stores. Catalogue items are kept as JSON strings
 * together with their class name, keyed by kind and id. List membership is kept as rows keyed by
 * owner, page and position. The user's purchases and the content hub entities are stored
 * alongside. build opens vhx.db at version 16, with one migration from version 15.
 */
package tv.vhx.api.client.local

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.client.local.contenthub.ContentHubDao
import tv.vhx.api.client.local.migrations.Migration_15_to_16
import tv.vhx.api.models.ModelConverters
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.tv.home.explore.entity.ContentHubConfigEntity
import tv.vhx.tv.home.explore.entity.ContentHubEntity

/** A catalogue item (video, collection, live event, product) as JSON, keyed by its kind and id. */
@Entity(tableName = "cached_items", primaryKeys = ["kind", "id"])
data class CachedItem(val kind: String, val id: Long, val className: String, val json: String)

/** An item of a stored list (a collection's or a product's items), in page and position order. */
@Entity(tableName = "cached_list_items", primaryKeys = ["owner", "page", "position"])
data class CachedListItem(val owner: String, val page: Int, val position: Int, val itemId: Long, val className: String, val json: String)

@Dao
interface CachedItemDao {
    /**
     * REPLACE overwrites an item already stored under the same kind and id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(items: List<CachedItem>)

    /**
     * The same lookup twice: a Single for RxJava callers, and a blocking call that returns null
     * when nothing is stored.
     */
    @Query("SELECT * FROM cached_items WHERE kind = :kind AND id = :id")
    fun get(kind: String, id: Long): Single<CachedItem>

    @Query("SELECT * FROM cached_items WHERE kind = :kind AND id = :id")
    fun find(kind: String, id: Long): CachedItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveListItems(items: List<CachedListItem>)

    @Query("DELETE FROM cached_list_items WHERE owner = :owner")
    fun deleteList(owner: String)

    /**
     * Saving alone overwrites only matching positions. If a 20-item page is replaced by a 15-item
     * one, positions 15 to 19 remain unless the page is deleted first.
     */
    @Query("DELETE FROM cached_list_items WHERE owner = :owner AND page = :page")
    fun deletePage(owner: String, page: Int)

    /**
     * The limit counts rows, not pages. Rows are read page by page, in position order within each
     * page.
     */
    @Query("SELECT * FROM cached_list_items WHERE owner = :owner ORDER BY page, position LIMIT :limit")
    fun listItems(owner: String, limit: Int): Single<List<CachedListItem>>

    /**
     * The class name must match as well, so an item with the same id but a different class does
     * not count.
     */
    @Query("SELECT COUNT(*) > 0 FROM cached_list_items WHERE owner = :owner AND itemId = :itemId AND className = :className")
    fun listContains(owner: String, itemId: Long, className: String): Single<Boolean>
}

@Dao
interface PurchaseDao {
    @Query("SELECT * FROM purchases")
    fun list(): Single<List<Purchase>>

    /**
     * A purchase with no expiresAt is never listed as expired. The now argument must use the same
     * unit as expiresAt.
     */
    @Query("SELECT * FROM purchases WHERE expiresAt IS NOT NULL AND expiresAt < :now")
    fun listExpired(now: Long): Single<List<Purchase>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(purchases: List<Purchase>)

    /**
     * Removes every purchase row for the product.
     */
    @Query("DELETE FROM purchases WHERE productId = :productId")
    fun delete(productId: Long): Completable
}

/** The app's main database: the catalogue cache, the user's purchases and the content hubs. */
@Database(
    entities = [CachedItem::class, CachedListItem::class, Purchase::class, ContentHubEntity::class, ContentHubConfigEntity::class],
    version = 16,
    exportSchema = false
)
/**
 * The same ModelConverters as the offline database supplies the column conversions.
 */
@TypeConverters(ModelConverters::class)
abstract class VHXDatabase : RoomDatabase() {
    abstract fun items(): CachedItemDao
    abstract fun purchases(): PurchaseDao
    /**
     * The content hub DAO works on the ContentHubEntity and ContentHubConfigEntity tables of this
     * database.
     */
    abstract fun contentHubs(): ContentHubDao

    companion object {
        // Main-thread queries are allowed: callers read some values synchronously (titles, counts).
        fun build(context: Context): VHXDatabase = Room.databaseBuilder(context, VHXDatabase::class.java, "vhx.db")
            .addMigrations(Migration_15_to_16).allowMainThreadQueries().build()
    }
}
