/*
 * Checks that NullableSerialDescriptor marks a wrapped descriptor nullable, appends a question
 * mark to its serial name, and equals and hashes like another wrapper of the same descriptor, but
 * not like the bare descriptor or a wrapper of another.
 */
package app.launcher.ui

import kotlinx.serialization.builtins.serializer
import org.junit.Assert.*
import org.junit.Test

class NullableSerialDescriptorTest {
  @Test
  fun wrapsADescriptorAsNullable() {
    val string = String.serializer().descriptor
    val nullable = NullableSerialDescriptor(string)
    assertTrue(nullable.isNullable)
    assertEquals("kotlin.String?", nullable.serialName)
    assertEquals(nullable, NullableSerialDescriptor(String.serializer().descriptor))
    assertEquals(nullable.hashCode(), NullableSerialDescriptor(string).hashCode())
    assertNotEquals(nullable, string)
    assertNotEquals(nullable, NullableSerialDescriptor(Int.serializer().descriptor))
  }
}
