/*
 * Wraps another serialization descriptor so that it reports itself as nullable, with a question
 * mark appended to its serial name. Kind, element count and every element lookup are forwarded
 * unchanged.
 */
package app.launcher.ui

import kotlinx.serialization.SerialDescriptor
import kotlinx.serialization.SerialKind

class NullableSerialDescriptor(
    private val wrapped: SerialDescriptor,
) : SerialDescriptor {
  override val isNullable: Boolean
    get() = true
  override val kind: SerialKind
    get() = wrapped.kind
  /**
   * Computed once at construction from the wrapped descriptor's name at that time.
   */
  override val serialName: String = "${wrapped.serialName}?"
  override val elementsCount: Int
    get() = wrapped.elementsCount

  override fun getElementDescriptor(index: Int) = wrapped.getElementDescriptor(index)

  override fun getElementIndex(name: String) = wrapped.getElementIndex(name)

  override fun getElementName(index: Int) = wrapped.getElementName(index)

  override fun getElementAnnotations(index: Int) = wrapped.getElementAnnotations(index)

  override fun isElementOptional(index: Int) = wrapped.isElementOptional(index)

  /**
   * Equality and hash depend only on the wrapped descriptor, so wrappers of equal descriptors
   * match, but a wrapper never equals the bare descriptor it wraps.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is NullableSerialDescriptor) return false

    return wrapped == other.wrapped
  }

  override fun hashCode(): Int {
    return wrapped.hashCode() * 31
  }

  override fun toString() = "$wrapped?"
}
