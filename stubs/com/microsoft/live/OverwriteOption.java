// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served): what an upload does when the name exists.
package com.microsoft.live;

public enum OverwriteOption {
	Overwrite,
	DoNotOverwrite
}
