/*
 * Two-value enum that tells the left sidebar side from the right.
 */
package io.github.caldalin.nextep.workspace

internal enum class SidebarSide { LEFT, RIGHT }
