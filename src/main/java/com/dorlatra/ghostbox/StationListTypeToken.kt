package com.dorlatra.ghostbox

import com.google.common.reflect.TypeToken

// Helper class to get the Type for List<String>
class StationListTypeToken : TypeToken<List<String>>()
