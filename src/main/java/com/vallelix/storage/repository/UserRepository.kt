/*
 * Keeps users in memory and exposes them as streams. The active-user stream reruns a database
 * query each time the User trigger fires. The other streams recompute from two concurrent maps
 * (users by eid, and collection eid to ordered user eids) whenever a save pushes Unit through
 * userUpdatedTrigger. Writers update the maps first and signal last, so each recomputation sees
 * the new data.
 */
package com.vallelix.storage.repository

import javax.inject.Inject
import javax.inject.Singleton
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.vallelix.dagger.IoScheduler
import com.vallelix.model.domain.UserModel
import com.vallelix.model.domain.toModel
import com.vallelix.storage.IDBHandler
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

@Singleton
class UserRepository @Inject constructor(
    private val dbHandler: IDBHandler,
    private val dbUpdateTrigger: DBUpdateTrigger,
    @IoScheduler
    private val scheduler: Scheduler
) {

    /**
     * It is seeded with Unit, so every new subscriber computes its first value at once without
     * waiting for a save.
     */
    private val userUpdatedTrigger = BehaviorSubject.createDefault(Unit)
    private val usersMap = ConcurrentHashMap<String, UserModel>()
    private val usersCollectionMap = ConcurrentHashMap<String, List<String>>()
    /**
     * Makes the read-then-replace in addUsersToCollection atomic against other readers and writers
     * of usersCollectionMap. usersMap is not guarded by it.
     */
    private val collectionsLock = ReentrantReadWriteLock()

    fun observeActiveUser(): Observable<Optional<UserModel>> {
        return dbUpdateTrigger.observe(DBUpdateTriggerIndex.User)
            .observeOn(scheduler)
            .switchMap {
                Observable.fromCallable {
                    dbHandler.getActiveProfileUser()?.toModel().toOptional()
                }
            }
            .distinctUntilChanged()
    }

    fun observeUserByEid(eid: String): Observable<Optional<UserModel>> {
        return userUpdatedTrigger
            .observeOn(scheduler)
            .map { usersMap[eid].toOptional() }
            .distinctUntilChanged()
    }

    fun observeUsersByCollection(collectionEid: String): Observable<List<UserModel>> {
        return userUpdatedTrigger
            .observeOn(scheduler)
            .map {
                collectionsLock.read {
                    (usersCollectionMap[collectionEid] ?: emptyList())
                        .mapNotNull { userEid -> usersMap[userEid] }
                }
            }
            .distinctUntilChanged()
    }

    fun saveUsersCollection(collectionEid: String, users: List<UserModel>) {
        users.forEach { usersMap[it.eid] = it }

        collectionsLock.write {
            usersCollectionMap[collectionEid] = users.map { user -> user.eid }
        }

        userUpdatedTrigger.onNext(Unit)
    }

    fun addUsersToCollection(collectionEid: String, users: List<UserModel>) {
        users.forEach { usersMap[it.eid] = it }

        collectionsLock.write {
            val currentCollection = usersCollectionMap[collectionEid] ?: emptyList()
            // Appends without removing duplicates, so adding b to [a, b] gives [a, b, b] and b is
            // listed twice.
            usersCollectionMap[collectionEid] = currentCollection + users.map { user -> user.eid }
        }

        userUpdatedTrigger.onNext(Unit)
    }

    fun saveUser(userModel: UserModel) {
        usersMap[userModel.eid] = userModel

        userUpdatedTrigger.onNext(Unit)
    }
}
