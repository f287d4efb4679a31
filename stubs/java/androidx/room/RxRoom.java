// Stand-in for room-rxjava2's RxRoom (androidx.room:room-rxjava2 is not served at a version that
// matches Room 2.2.5): createObservable runs the query on Room's query (or transaction) executor
// when subscribed and again each time the InvalidationTracker reports a change to one of the
// tables; a null result emits nothing.
package androidx.room;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.MaybeSource;
import io.reactivex.schedulers.Schedulers;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * This stub has only the four-argument createObservable; room-rxjava2's RxRoom also offers
 * createFlowable and a public createObservable(RoomDatabase, String...), whose table-change stream
 * this stub keeps private as changes.
 */
public class RxRoom {
    private static final Object CHANGED = new Object();

    public static <T> Observable<T> createObservable(final RoomDatabase database, final boolean inTransaction,
            final String[] tableNames, final Callable<T> callable) {
        Scheduler scheduler = Schedulers.from(
                inTransaction ? database.getTransactionExecutor() : database.getQueryExecutor());
        return changes(database, tableNames)
                .subscribeOn(scheduler)
                .unsubscribeOn(scheduler)
                .observeOn(scheduler)
                .flatMapMaybe(new Function<Object, MaybeSource<T>>() {
                    @Override
                    public MaybeSource<T> apply(Object changed) {
                        return Maybe.fromCallable(callable);
                    }
                });
    }

    /** One item at once, then one for each change to the tables. */
    private static Observable<Object> changes(final RoomDatabase database, final String[] tableNames) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(final ObservableEmitter<Object> emitter) {
                final InvalidationTracker.Observer observer = new InvalidationTracker.Observer(tableNames) {
                    @Override
                    public void onInvalidated(Set<String> tables) {
                        emitter.onNext(CHANGED);
                    }
                };
                if (!emitter.isDisposed()) {
                    database.getInvalidationTracker().addObserver(observer);
                    emitter.setDisposable(Disposables.fromAction(new Action() {
                        @Override
                        public void run() {
                            database.getInvalidationTracker().removeObserver(observer);
                        }
                    }));
                }
                if (!emitter.isDisposed()) {
                    emitter.onNext(CHANGED);
                }
            }
        });
    }
}
