package com.ns.tally.data.api
