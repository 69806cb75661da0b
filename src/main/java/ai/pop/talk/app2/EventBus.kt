/*
 * Process-wide publish/subscribe hub: publish pushes any object into one subject, and eventsOf
 * returns only events that are instances of the given class.
 */
package ai.pop.talk.app2

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object EventBus {
    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> eventsOf(eventType: Class<T>): Observable<T> {
        return publisher.ofType(eventType)
    }
}
