// Stand-in for the Amazon in-app purchasing SDK's item data answer (never sent by this stand-in).
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}
