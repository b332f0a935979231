/*
 * Maps seven repository interfaces to their implementation classes with @Binds, so anything that
 * injects an interface receives the matching Impl built by its own @Inject constructor. AppModule
 * includes this module; the message repository is not bound here but built by hand in AppModule.
 */
package com.vallelix.dagger.modules

import com.vallelix.storage.repository.alert.AlertRepository
import com.vallelix.storage.repository.alert.AlertRepositoryImpl
import com.vallelix.storage.repository.auth.AuthRepository
import com.vallelix.storage.repository.auth.AuthRepositoryImpl
import com.vallelix.storage.repository.device.DeviceRepository
import com.vallelix.storage.repository.device.DeviceRepositoryImpl
import com.vallelix.storage.repository.file.FileRepository
import com.vallelix.storage.repository.file.FileRepositoryImpl
import com.vallelix.storage.repository.group.GroupRepository
import com.vallelix.storage.repository.group.GroupRepositoryImpl
import com.vallelix.storage.repository.network.NetworkRepository
import com.vallelix.storage.repository.network.NetworkRepositoryImpl
import com.vallelix.storage.repository.user.UserRepository
import com.vallelix.storage.repository.user.UserRepositoryImpl
import dagger.Binds
import dagger.Module

/** The callback-style repositories and their implementations. */
@Module
abstract class RepositoryModule {

    @Binds
    abstract fun userRepository(repository: UserRepositoryImpl): UserRepository

    /**
     * Unscoped binding: whether one instance is shared depends on any scope annotation on the Impl
     * class itself.
     */
    @Binds
    abstract fun groupRepository(repository: GroupRepositoryImpl): GroupRepository

    @Binds
    abstract fun networkRepository(repository: NetworkRepositoryImpl): NetworkRepository

    @Binds
    abstract fun deviceRepository(repository: DeviceRepositoryImpl): DeviceRepository

    @Binds
    abstract fun fileRepository(repository: FileRepositoryImpl): FileRepository

    @Binds
    abstract fun authRepository(repository: AuthRepositoryImpl): AuthRepository

    @Binds
    abstract fun alertRepository(repository: AlertRepositoryImpl): AlertRepository
}
