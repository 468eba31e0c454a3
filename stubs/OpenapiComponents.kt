// Stand-in for the host IDE platform: services, created once per container on first request.
package com.intellij.openapi.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

/**
 * Holds services; a service whose constructor takes a [CoroutineScope] gets the container's.
 */
open class ComponentManager {
  private val myServices = ConcurrentHashMap<Class<*>, Any>()
  private val myCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun <T : Any> getService(serviceClass: Class<T>): T {
    return serviceClass.cast(myServices.computeIfAbsent(serviceClass) {
      val constructor = serviceClass.declaredConstructors.single()
      constructor.isAccessible = true
      // All scope-taking services share one scope here; the platform gives each its own child
      // scope.
      if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(myCoroutineScope)
    })
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
