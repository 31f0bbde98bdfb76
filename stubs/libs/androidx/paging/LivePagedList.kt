// Stand-in for paging-runtime-ktx's toLiveData (not served at a usable version): the same extension, built on
// paging-runtime's LivePagedListBuilder. Only the overload this app calls.
package androidx.paging

import androidx.lifecycle.LiveData

/**
 * A LiveData of PagedLists from this factory: each invalidation creates a new DataSource and a new PagedList.
 */
fun <Key : Any, Value : Any> DataSource.Factory<Key, Value>.toLiveData(
    config: PagedList.Config,
    initialLoadKey: Key? = null,
    boundaryCallback: PagedList.BoundaryCallback<Value>? = null
): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, config)
        .setInitialLoadKey(initialLoadKey)
        .setBoundaryCallback(boundaryCallback)
        .build()
