package tv.vhx.extension

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** Keeps the subscription in the container, which disposes of it with the others. */
fun Disposable.addToContainer(container: CompositeDisposable): Disposable = also { container.add(it) }
