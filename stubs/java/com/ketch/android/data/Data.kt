// Stands in for the data classes of Ketch's Android SDK (com.ketch.android.data), which no registry serves.
package com.ketch.android.data

data class Consent(val purposes: Map<String, Boolean> = emptyMap())

class KetchConfig

enum class HideExperienceStatus { WillNotShow }

enum class WillShowExperienceType { ConsentExperience, PreferenceExperience }
