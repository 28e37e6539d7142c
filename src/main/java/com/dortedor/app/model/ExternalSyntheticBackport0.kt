package com.dortedor.app.model
