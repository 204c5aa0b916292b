/*
 * A FileProvider subclass that adds nothing to its base class.
 */
package com.melmerix.app

import androidx.core.content.FileProvider

class HealthFileProvider : FileProvider()
