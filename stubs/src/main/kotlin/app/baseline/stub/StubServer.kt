package app.baseline.stub
